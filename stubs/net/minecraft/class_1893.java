// Stand-in for Minecraft's Enchantments (intermediary class_1893): the one enchantment the mod adds.
package net.minecraft;

public final class class_1893 {
	public static final class_1887 field_9119 = new class_1887(new class_2960("minecraft", "unbreaking"));

	private class_1893() {
	}
}
