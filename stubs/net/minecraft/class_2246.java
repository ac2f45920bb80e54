// Stand-in for Minecraft's Blocks (intermediary class_2246): air and the jukebox.
package net.minecraft;

public final class class_2246 {
	public static final class_2248 field_10124 = new class_2248(null);
	public static final class_2248 field_10223 = new class_2248(class_2619::new);

	private class_2246() {
	}
}
