// Stand-in for Minecraft's DrawContext (intermediary class_332): records the text drawn instead of drawing it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
	public final List<String> drawnText = new ArrayList<>();
	private final class_4587 matrices = new class_4587();

	public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
		this.drawnText.add(text.getString());
		return x + text.getString().length() * class_327.CHAR_WIDTH;
	}

	public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
		return this.method_27535(textRenderer, text, x, y, color);
	}

	public class_4587 method_51448() {
		return this.matrices;
	}
}
