package custom.disc;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Text and URL rules shared by both sides. The client normalizes the URL the server sent once more,
 * so normalizing an already normalized URL must give it back unchanged, and both sides must derive
 * the same cache key from it.
 */
public final class DiscOverrideData {
	private DiscOverrideData() {
	}

	/**
	 * Null reads as empty; control characters are removed and surrounding whitespace trimmed.
	 */
	public static String sanitize(String value) {
		if (value == null) {
			return "";
		}
		return value.replaceAll("\\p{Cntrl}", "").trim();
	}

	/**
	 * Blank gives "". Anything else must be an http or https URL with a host; the scheme and host are
	 * lower-cased and the fragment, which never reaches the server, is dropped. The exception message
	 * is shown to the player after "Recording failed: ".
	 */
	public static String normalizeAudioUrl(String value) {
		String sanitized = sanitize(value);
		if (sanitized.isBlank()) {
			return "";
		}

		URI uri;
		try {
			uri = new URI(sanitized);
		} catch (URISyntaxException exception) {
			throw new IllegalArgumentException("audio URL is not a valid URL");
		}

		// A reference such as "example.com/song.ogg" has no scheme, so it fails the check below
		// instead of throwing here.
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		if (!scheme.equals("http") && !scheme.equals("https")) {
			throw new IllegalArgumentException("audio URL must start with http:// or https://");
		}
		if (uri.getHost() == null || uri.getHost().isBlank()) {
			throw new IllegalArgumentException("audio URL must include a host");
		}

		StringBuilder normalized = new StringBuilder(scheme).append("://");
		// Raw forms keep percent escapes as written, so "%20" stays "%20" and normalizing the
		// result again gives the same string.
		if (uri.getRawUserInfo() != null) {
			normalized.append(uri.getRawUserInfo()).append('@');
		}
		normalized.append(uri.getHost().toLowerCase(Locale.ROOT));
		// -1 means no port was given. An explicit port, even the scheme's default, is kept.
		if (uri.getPort() != -1) {
			normalized.append(':').append(uri.getPort());
		}
		normalized.append(uri.getRawPath() == null ? "" : uri.getRawPath());
		if (uri.getRawQuery() != null) {
			normalized.append('?').append(uri.getRawQuery());
		}
		return normalized.toString();
	}

	/**
	 * "Artist - Song" like the vanilla disc lines; either one alone when the other is blank, and ""
	 * when both are.
	 */
	public static String buildDisplayName(String songName, String artist) {
		String song = sanitize(songName);
		String by = sanitize(artist);
		if (song.isBlank()) {
			return by;
		}
		return by.isBlank() ? song : by + " - " + song;
	}

	/**
	 * The SHA-256 of the normalized URL in hex, which is safe as a file name on every system.
	 */
	public static String audioCacheKey(String normalizedAudioUrl) {
		try {
			// A 32-byte digest gives 64 lower-case hex characters.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(normalizedAudioUrl.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		} catch (NoSuchAlgorithmException exception) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException("SHA-256 is not available", exception);
		}
	}
}
