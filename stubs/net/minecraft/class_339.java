// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a widget's box, message and focus.
package net.minecraft;

/**
 * Unlike Minecraft's widget, the box is fixed once built, and isMouseOver ignores the active and
 * visible flags.
 */
public abstract class class_339 implements class_364, class_4068 {
	protected final int x;
	protected final int y;
	protected final int width;
	protected final int height;
	protected final class_2561 message;
	protected boolean focused;

	protected class_339(int x, int y, int width, int height, class_2561 message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public int method_46426() {
		return this.x;
	}

	public int method_46427() {
		return this.y;
	}

	public int method_25368() {
		return this.width;
	}

	public int method_25364() {
		return this.height;
	}

	public class_2561 method_25369() {
		return this.message;
	}

	@Override
	public void method_25365(boolean focused) {
		this.focused = focused;
	}

	protected boolean isMouseOver(double mouseX, double mouseY) {
		return mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
	}
}
