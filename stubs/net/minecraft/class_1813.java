// Stand-in for Minecraft's MusicDiscItem (intermediary class_1813): a disc with its description line, record sound
// and song length in ticks.
package net.minecraft;

import java.util.List;

public class class_1813 extends class_1792 {
	private final String description;
	private final class_2960 sound;
	private final int songLengthTicks;

	public class_1813(String description, class_2960 sound, int songLengthSeconds) {
		super("Music Disc");
		this.description = description;
		this.sound = sound;
		this.songLengthTicks = songLengthSeconds * 20;
	}

	public class_2561 method_8011() {
		return class_2561.method_43470(this.description).method_27692(class_124.field_1080);
	}

	public class_2960 method_8009() {
		return this.sound;
	}

	public int getSongLength() {
		return this.songLengthTicks;
	}

	@Override
	public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
		tooltip.add(this.method_8011());
	}
}
