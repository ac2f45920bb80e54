/*
 * Writes both JSON stores cut off partway through a value, launches and joins, and checks that
 * startup carries on with empty stores instead of failing: the server knows no stored override,
 * the client has no now-playing text, and the client's audio folder is still created.
 */
package custom.disc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnreadableStoresTest {
	@TempDir
	static Path gameDir;

	@Test
	void storesCutOffMidWriteStartEmpty() throws Exception {
		Path config = Files.createDirectories(gameDir.resolve("config/custom-music-disc"));
		// Both strings end inside an open object, so neither file parses as JSON.
		Files.writeString(config.resolve("server-overrides.json"), "{\"stored\": {\"songName\": \"Stored");
		Files.writeString(config.resolve("overrides.json"), "{\"local\": {\"songName\":");
		Game.launch(gameDir).join("Player", true);
		assertFalse(ServerDiscOverrideState.hasOverride("stored"));
		assertNull(DiscOverrideManager.getNowPlayingText("local"));
		assertTrue(Files.isDirectory(gameDir.resolve("custom-music-disc-audio")));
	}
}
