// Stand-in for Minecraft's SoundManager (intermediary class_1144): keeps the sounds playing, by id, category and
// position; it makes no sound itself.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1144 {
	public final List<PlayingSound> playing = new CopyOnWriteArrayList<>();

	public void play(class_2960 id, class_3419 category, class_2338 pos) {
		this.playing.add(new PlayingSound(id, category, pos));
	}

	public void stopAt(class_2338 pos) {
		this.playing.removeIf(sound -> sound.pos().equals(pos));
	}

	public void method_4875(class_2960 id, class_3419 category) {
		this.playing.removeIf(sound -> (id == null || id.equals(sound.id())) && (category == null || category == sound.category()));
	}

	public record PlayingSound(class_2960 id, class_3419 category, class_2338 pos) {
	}
}
