// Stand-in for Minecraft's Style (intermediary class_2583): a colour and an italic flag, immutable.
package net.minecraft;

import java.util.Objects;

public class class_2583 {
	public static final class_2583 field_24360 = new class_2583(null, null);

	private final class_124 color;
	private final Boolean italic;

	private class_2583(class_124 color, Boolean italic) {
		this.color = color;
		this.italic = italic;
	}

	/**
	 * Returns the formatting itself; Minecraft's getColor returns a TextColor.
	 */
	public class_124 method_10973() {
		return this.color;
	}

	public boolean method_10966() {
		return this.italic == Boolean.TRUE;
	}

	public class_2583 method_10977(class_124 color) {
		return new class_2583(color, this.italic);
	}

	public class_2583 method_10978(Boolean italic) {
		return new class_2583(this.color, italic);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2583 style && style.color == this.color && Objects.equals(style.italic, this.italic);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.color, this.italic);
	}
}
