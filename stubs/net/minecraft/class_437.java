// Stand-in for Minecraft's Screen (intermediary class_437): sized and initialised by setScreen; passes clicks,
// keys and typed characters to its children; draws its drawables.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Minecraft's Screen, every key goes straight to the focused child, so Escape does not
 * close the screen and Tab does not move focus. method_25420 draws no background.
 */
public class class_437 implements class_364 {
	protected final class_2561 field_22785;
	public int field_22789;
	public int field_22790;
	protected class_327 field_22793;
	protected class_310 field_22787;
	private final List<class_364> children = new ArrayList<>();
	private final List<class_4068> drawables = new ArrayList<>();
	private class_364 focused;

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	public List<class_364> method_25396() {
		return this.children;
	}

	public final void method_25423(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = client.field_1772;
		this.field_22789 = width;
		this.field_22790 = height;
		this.children.clear();
		this.drawables.clear();
		this.method_25426();
	}

	protected void method_25426() {
	}

	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		for (class_4068 drawable : this.drawables) {
			drawable.method_25394(context, mouseX, mouseY, delta);
		}
	}

	public void method_25420(class_332 context) {
	}

	protected <T extends class_364> T method_25429(T child) {
		this.children.add(child);
		return child;
	}

	protected <T extends class_364 & class_4068> T method_37063(T child) {
		this.drawables.add(child);
		return this.method_25429(child);
	}

	protected void method_48265(class_364 element) {
		this.method_25395(element);
	}

	public void method_25395(class_364 element) {
		if (this.focused != null) {
			this.focused.method_25365(false);
		}
		this.focused = element;
		if (element != null) {
			element.method_25365(true);
		}
	}

	public boolean method_25421() {
		return true;
	}

	public void method_25419() {
		this.field_22787.method_1507(null);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		for (class_364 child : List.copyOf(this.children)) {
			if (child.method_25402(mouseX, mouseY, button)) {
				this.method_25395(child);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		return this.focused != null && this.focused.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		return this.focused != null && this.focused.method_25400(chr, modifiers);
	}
}
