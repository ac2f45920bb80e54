// Stand-in for Minecraft's Item (intermediary class_1792): a display name and its tooltip lines.
package net.minecraft;

import java.util.List;

public class class_1792 {
	private final String name;

	public class_1792(String name) {
		this.name = name;
	}

	public class_2561 method_7848() {
		return class_2561.method_43470(this.name);
	}

	public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
	}
}
