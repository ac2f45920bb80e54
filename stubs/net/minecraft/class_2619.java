// Stand-in for Minecraft's JukeboxBlockEntity (intermediary class_2619): slot 0 holds the disc; inserting one
// starts playing (world event 1010), taking it out stops (world event 1011), and so does the end of the disc's
// vanilla song length, counted in ticks.
package net.minecraft;

public class class_2619 extends class_2586 {
	private class_1799 stack = class_1799.field_8037;
	private volatile boolean playing;
	private long tickCount;
	private long recordStartTick;

	public class_2619(class_2338 pos, class_2680 state) {
		super(pos, state);
	}

	public class_1799 method_5438(int slot) {
		return this.stack;
	}

	public void method_5447(int slot, class_1799 stack) {
		if (stack.method_7909() instanceof class_1813 && this.world != null) {
			this.stack = stack;
			this.method_49212();
		}
	}

	public class_1799 method_5434(int slot, int amount) {
		class_1799 removed = this.stack;
		this.stack = class_1799.field_8037;
		if (!removed.method_7960()) {
			this.method_49214();
		}
		return removed;
	}

	public void tick() {
		this.tickCount++;
		if (this.playing && this.stack.method_7909() instanceof class_1813 disc && this.tickCount >= this.recordStartTick + disc.getSongLength() + 20) {
			this.method_49214();
		}
	}

	public boolean isPlaying() {
		return this.playing;
	}

	private void method_49212() {
		this.recordStartTick = this.tickCount;
		this.playing = true;
		this.world.method_20290(1010, this.pos, class_7923.field_41178.method_10206(this.stack.method_7909()));
	}

	private void method_49214() {
		this.playing = false;
		this.world.method_20290(1011, this.pos, 0);
	}
}
