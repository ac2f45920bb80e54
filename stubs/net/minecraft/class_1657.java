// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): hands, inventory, open screen handler and chat.
package net.minecraft;

import java.util.UUID;

public abstract class class_1657 extends class_1297 {
	public class_1703 field_7512;
	private final UUID uuid;
	private final String name;
	private final class_1661 inventory;

	protected class_1657(class_1937 world, UUID uuid, String name, class_1661 inventory, class_1703 screenHandler) {
		super(world);
		this.uuid = uuid;
		this.name = name;
		this.inventory = inventory;
		this.field_7512 = screenHandler;
	}

	public class_1799 method_5998(class_1268 hand) {
		return this.inventory.method_5438(hand == class_1268.field_5808 ? this.inventory.field_7545 : class_1661.OFF_HAND_SLOT);
	}

	public void method_6122(class_1268 hand, class_1799 stack) {
		this.inventory.method_5447(hand == class_1268.field_5808 ? this.inventory.field_7545 : class_1661.OFF_HAND_SLOT, stack);
	}

	public abstract void method_7353(class_2561 message, boolean overlay);

	public class_1661 method_31548() {
		return this.inventory;
	}

	public UUID method_5667() {
		return this.uuid;
	}

	public class_2561 method_5477() {
		return class_2561.method_43470(this.name);
	}
}
