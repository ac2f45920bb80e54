/*
 * Launches a game with false as the second launch argument. It expects saving a disc there to fail
 * with a message that the server mod is required, while the edit screen stays open.
 */
package custom.disc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;
import java.util.List;

import host.Game;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoServerModTest {
	@TempDir
	static Path gameDir;

	@Test
	void savingOnAServerWithoutTheModTellsThePlayerAndKeepsTheScreen() {
		Game game = Game.launch(gameDir, false);
		game.join("Player", true);
		TestGame.hold(game, new class_1799(class_1802.MUSIC_DISC_CAT));
		List<String> answer = TestGame.record(game, "Song", "Artist", "https://example.com/song.ogg");
		assertEquals(List.of("[Custom Music Disc] Recording failed: server mod is required."), answer);
		assertInstanceOf(CustomMusicDiscConfigScreen.class, game.screen());
	}
}
