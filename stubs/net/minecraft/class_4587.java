// Stand-in for Minecraft's MatrixStack (intermediary class_4587): a stack of scale factors.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class class_4587 {
	private final Deque<float[]> stack = new ArrayDeque<>(List.of(new float[] {1.0F, 1.0F, 1.0F}));

	public void method_22903() {
		this.stack.push(this.stack.peek().clone());
	}

	public void method_22905(float x, float y, float z) {
		float[] scale = this.stack.peek();
		scale[0] *= x;
		scale[1] *= y;
		scale[2] *= z;
	}

	public void method_22909() {
		this.stack.pop();
	}
}
