// Stand-in for Minecraft's PlayerInventory (intermediary class_1661): 36 main slots, 4 armour, 1 off hand.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
	public static final int OFF_HAND_SLOT = 40;
	public int field_7545;
	private final class_1799[] stacks = new class_1799[41];

	public class_1661() {
		Arrays.fill(this.stacks, class_1799.field_8037);
	}

	public int method_5439() {
		return this.stacks.length;
	}

	/**
	 * Slot 41 or more throws here; Minecraft returns the empty stack.
	 */
	public class_1799 method_5438(int slot) {
		return this.stacks[slot];
	}

	public void method_5447(int slot, class_1799 stack) {
		this.stacks[slot] = stack;
	}
}
