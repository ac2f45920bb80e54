// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): a one-line text field that takes typed
// characters up to its max length, Ctrl+A and Backspace.
package net.minecraft;

/**
 * Unlike Minecraft's text field, there is no cursor or partial selection: a typed character always
 * goes at the end, Backspace drops the last one, and Ctrl+A marks the whole text for the next
 * edit.
 */
public class class_342 extends class_339 {
	public static final int KEY_A = 65;
	public static final int KEY_BACKSPACE = 259;
	public static final int CONTROL = 2;

	private final class_327 textRenderer;
	private String text = "";
	private int maxLength = 32;
	private boolean allSelected;

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
		super(x, y, width, height, text);
		this.textRenderer = textRenderer;
	}

	public void method_1880(int maxLength) {
		this.maxLength = maxLength;
		this.method_1852(this.text);
	}

	public void method_1852(String text) {
		this.text = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
		this.allSelected = false;
	}

	public String method_1882() {
		return this.text;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		return this.isMouseOver(mouseX, mouseY);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (!this.focused) {
			return false;
		}
		if (keyCode == KEY_A && (modifiers & CONTROL) != 0) {
			this.allSelected = true;
			return true;
		}
		if (keyCode == KEY_BACKSPACE) {
			this.method_1852(this.allSelected || this.text.isEmpty() ? "" : this.text.substring(0, this.text.length() - 1));
			return true;
		}
		return false;
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		if (!this.focused || Character.isISOControl(chr)) {
			return false;
		}
		this.method_1852((this.allSelected ? "" : this.text) + chr);
		return true;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_27535(this.textRenderer, class_2561.method_43470(this.text), this.x + 4, this.y + (this.height - 8) / 2, 0xE0E0E0);
	}
}
