// Stand-in for Minecraft's Items (intermediary class_1802): the few vanilla items the host hands out.
package net.minecraft;

public final class class_1802 {
	public static final class_1792 AIR = register("air", new class_1792("Air"));
	public static final class_1792 DIAMOND = register("diamond", new class_1792("Diamond"));
	public static final class_1792 MUSIC_DISC_CAT = register("music_disc_cat", new class_1813("C418 - cat", new class_2960("minecraft", "music_disc.cat"), 185));
	public static final class_1792 MUSIC_DISC_13 = register("music_disc_13", new class_1813("C418 - 13", new class_2960("minecraft", "music_disc.13"), 178));

	private class_1802() {
	}

	private static class_1792 register(String path, class_1792 item) {
		// Raw ids here follow registration order, not vanilla's item ids.
		return class_2378.method_10230(class_7923.field_41178, new class_2960("minecraft", path), item);
	}
}
