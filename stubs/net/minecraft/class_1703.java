// Stand-in for Minecraft's ScreenHandler (intermediary class_1703): the cursor stack. Client and server share
// one inventory here, so there is nothing for sendContentUpdates to send.
package net.minecraft;

public class class_1703 {
	private class_1799 cursorStack = class_1799.field_8037;

	public class_1799 method_34255() {
		return this.cursorStack;
	}

	public void method_34254(class_1799 stack) {
		this.cursorStack = stack;
	}

	public void method_7623() {
	}
}
