// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item, a count and the NBT put on it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;

public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799(class_1802.AIR, 0);

	private final class_1792 item;
	private int count;
	private class_2487 nbt;

	public class_1799(class_1792 item) {
		this(item, 1);
	}

	public class_1799(class_1792 item, int count) {
		this.item = item;
		this.count = count;
	}

	public class_1792 method_7909() {
		return this.method_7960() ? class_1802.AIR : this.item;
	}

	public boolean method_7960() {
		return this.item == class_1802.AIR || this.count <= 0;
	}

	public void method_7934(int amount) {
		this.count -= amount;
	}

	public boolean method_7985() {
		return !this.method_7960() && this.nbt != null && !this.nbt.method_33133();
	}

	public class_2487 method_7969() {
		return this.nbt;
	}

	public class_2487 method_7948() {
		if (this.nbt == null) {
			this.nbt = new class_2487();
		}
		return this.nbt;
	}

	/**
	 * Copies empty stacks too; Minecraft returns its shared empty stack instead.
	 */
	public class_1799 method_7972() {
		class_1799 copy = new class_1799(this.item, this.count);
		copy.nbt = this.nbt == null ? null : this.nbt.method_10553();
		return copy;
	}

	public void method_7983(String key) {
		if (this.nbt != null && this.nbt.method_10545(key)) {
			this.nbt.method_10551(key);
			if (this.nbt.method_33133()) {
				this.nbt = null;
			}
		}
	}

	/**
	 * Stores the text object under display.Name; Minecraft stores a JSON string and removes Name
	 * when given null.
	 */
	public void method_7977(class_2561 name) {
		class_2487 nbt = this.method_7948();
		if (!(nbt.method_10580("display") instanceof class_2487)) {
			nbt.method_10566("display", new class_2487());
		}
		((class_2487) nbt.method_10580("display")).method_10566("Name", name);
	}

	public void method_7925() {
		if (this.nbt != null && this.nbt.method_10580("display") instanceof class_2487 display) {
			display.method_10551("Name");
			if (display.method_33133()) {
				this.method_7983("display");
			}
		}
	}

	public class_2561 method_7964() {
		if (this.nbt != null && this.nbt.method_10580("display") instanceof class_2487 display && display.method_10580("Name") instanceof class_2561 name) {
			return name;
		}
		return this.method_7909().method_7848();
	}

	@SuppressWarnings("unchecked")
	public void method_7978(class_1887 enchantment, int level) {
		class_2487 nbt = this.method_7948();
		if (!(nbt.method_10580("Enchantments") instanceof List)) {
			nbt.method_10566("Enchantments", new ArrayList<class_2487>());
		}
		class_2487 entry = new class_2487();
		entry.method_10582("id", enchantment.getId().toString());
		// lvl is stored as an int here; Minecraft stores a short.
		entry.method_10569("lvl", level);
		((List<class_2487>) nbt.method_10580("Enchantments")).add(entry);
	}

	public boolean method_7958() {
		return this.nbt != null && this.nbt.method_10580("Enchantments") instanceof List<?> enchantments && !enchantments.isEmpty();
	}

	public void method_30268(class_5422 section) {
		class_2487 nbt = this.method_7948();
		nbt.method_10569("HideFlags", nbt.method_10550("HideFlags") | section.method_30269());
	}

	/**
	 * Only the plain name, the item's lines and the callback's lines; Minecraft also adds
	 * enchantment lines, among others.
	 */
	public List<class_2561> method_7950(class_1657 player, class_1836 context) {
		List<class_2561> lines = new ArrayList<>();
		lines.add(this.method_7964());
		this.method_7909().method_7851(this, player == null ? null : player.method_37908(), lines, context);
		ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, lines);
		return lines;
	}

	public enum class_5422 {
		field_25768;

		public int method_30269() {
			return 1 << this.ordinal();
		}
	}
}
