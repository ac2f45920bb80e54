// Stand-in for Minecraft's Formatting (intermediary class_124): the text colours the mod uses.
package net.minecraft;

public enum class_124 {
	field_1080("gray"),
	field_1060("green"),
	field_1061("red"),
	field_1075("aqua");

	private final String name;

	class_124(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
