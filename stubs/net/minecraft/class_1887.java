// Stand-in for Minecraft's Enchantment (intermediary class_1887): known by its id.
package net.minecraft;

public class class_1887 {
	private final class_2960 id;

	public class_1887(class_2960 id) {
		this.id = id;
	}

	public class_2960 getId() {
		return this.id;
	}
}
