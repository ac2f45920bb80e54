// The start: does the host's part and no more. It launches the stand-in game with the mod in ./run, joins a
// player holding a vanilla music disc, right-clicks, types the song, artist and audio URL given on the command
// line into the screen and presses Save; it waits for the server's answer, prints the screen's text and the
// disc's tooltip (chat and the "Now Playing" line print as they arrive), then puts the disc in a jukebox and
// waits for the song to end.
import java.nio.file.Path;
import java.util.List;

import host.Game;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class RecordDiscExample {
	private RecordDiscExample() {
	}

	public static void main(String[] args) {
		// Exactly three arguments, because they fill the screen's three fields in order: song,
		// artist, audio URL. Exit code 2 marks a usage error.
		if (args.length != 3) {
			System.err.println("usage: RecordDiscExample <song name> <artist> <audio URL>");
			System.exit(2);
		}
		Game game = Game.launch(Path.of("run"));
		class_3222 player = game.join("Player", true);
		class_1799 disc = new class_1799(class_1802.MUSIC_DISC_CAT);
		game.onServer(() -> player.method_6122(class_1268.field_5808, disc));

		game.useItem(class_1268.field_5808);
		for (int field = 0; field < 3; field++) {
			game.typeInto(field, args[field]);
		}
		System.out.println("[Screen] " + String.join(" | ", game.screenText()));
		// Only chat lines after this count are searched for the answer, so an older "Recording
		// saved" line cannot end the wait early.
		int chatBefore = game.chat().size();
		game.press("Save");
		Game.await(() -> game.chat().stream().skip(chatBefore).map(class_2561::getString)
				.anyMatch(line -> line.contains("Recording saved") || line.contains("Recording failed")), 180_000);
		// The screen stays open only when saving failed. Its text then still shows what was typed.
		if (game.screen() != null) {
			System.out.println("[Screen still open] " + String.join(" | ", game.screenText()));
			return;
		}
		List<class_2561> tooltip = game.tooltip(disc);
		System.out.println("[Tooltip] " + String.join(" | ", tooltip.stream().map(class_2561::getString).toList()));
		// Only a saved recording goes on to the jukebox.
		if (game.chat().stream().map(class_2561::getString).noneMatch(line -> line.contains("Recording saved"))) {
			return;
		}

		class_2338 jukeboxPos = new class_2338(2, 64, 0);
		game.placeJukebox(jukeboxPos);
		game.useOnBlock(jukeboxPos, class_1268.field_5808);
		// Playback gets 10 seconds to start. The song then gets up to an hour to end.
		Game.await(() -> game.jukebox(jukeboxPos).isPlaying(), 10_000);
		Game.await(() -> !game.jukebox(jukeboxPos).isPlaying(), 3_600_000);
		System.out.println("[Jukebox] the song played to its end and the jukebox stopped");
	}
}
