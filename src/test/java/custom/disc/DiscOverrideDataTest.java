package custom.disc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiscOverrideDataTest {
	@Test
	void normalizesHttpUrlsToAFormThatNormalizesToItself() {
		String normalized = DiscOverrideData.normalizeAudioUrl("  HTTPS://Example.COM:8443/Music/Song%20One.ogg?v=2#intro\n");
		assertEquals("https://example.com:8443/Music/Song%20One.ogg?v=2", normalized);
		assertEquals(normalized, DiscOverrideData.normalizeAudioUrl(normalized));
		assertEquals("", DiscOverrideData.normalizeAudioUrl(" \t "));
		assertEquals("", DiscOverrideData.normalizeAudioUrl(null));
	}

	@Test
	void refusesAnythingButAnHttpOrHttpsUrlWithAHost() {
		for (String url : List.of("not a url", "ftp://example.com/song.ogg", "example.com/song.ogg", "http:///song.ogg")) {
			IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class, () -> DiscOverrideData.normalizeAudioUrl(url));
			assertTrue(refusal.getMessage().startsWith("audio URL"), refusal.getMessage());
		}
	}

	@Test
	void sanitizesTextAndBuildsTheDisplayNameLikeTheVanillaLines() {
		assertEquals("", DiscOverrideData.sanitize(null));
		assertEquals("Song", DiscOverrideData.sanitize(" So\u0007ng\n"));
		assertEquals("Artist - Song", DiscOverrideData.buildDisplayName("Song", "Artist"));
		assertEquals("Song", DiscOverrideData.buildDisplayName("Song", " "));
		assertEquals("Artist", DiscOverrideData.buildDisplayName(null, "Artist"));
		assertEquals("", DiscOverrideData.buildDisplayName("", null));
	}

	@Test
	void cacheKeyIsAFileNameThatOnlyTheSameUrlShares() {
		String key = DiscOverrideData.audioCacheKey("https://example.com/a.ogg");
		assertTrue(key.matches("[0-9a-f]{64}"), key);
		assertEquals(key, DiscOverrideData.audioCacheKey("https://example.com/a.ogg"));
		assertNotEquals(key, DiscOverrideData.audioCacheKey("https://example.com/b.ogg"));
	}
}
