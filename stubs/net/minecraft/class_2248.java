// Stand-in for Minecraft's Block (intermediary class_2248): one default state and, for some, a block entity.
package net.minecraft;

import java.util.function.BiFunction;

public class class_2248 {
	private final class_2680 defaultState = new class_2680(this);
	private final BiFunction<class_2338, class_2680, class_2586> blockEntityFactory;

	public class_2248(BiFunction<class_2338, class_2680, class_2586> blockEntityFactory) {
		this.blockEntityFactory = blockEntityFactory;
	}

	public class_2680 method_9564() {
		return this.defaultState;
	}

	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return this.blockEntityFactory == null ? null : this.blockEntityFactory.apply(pos, state);
	}
}
