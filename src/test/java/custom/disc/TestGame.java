package custom.disc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import host.Game;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2561;

/** Launches the game with the mod, serves test audio from this machine and records discs the way a player does. */
final class TestGame {
	private TestGame() {
	}

	static Game launchAndJoin(Path gameDir) {
		Game game = Game.launch(gameDir);
		game.join("Player", true);
		return game;
	}

	/**
	 * Serves the files by path for HEAD and GET; paths starting with /slow answer after 0.8 s, and a GET of one
	 * starting with /stall sends three bytes of the body, then nothing until it gives up after 5 s.
	 */
	static String serve(Map<String, byte[]> files) throws IOException {
		// Port 0 lets the system pick a free port, and the returned base URL carries the port it
		// chose.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = files.get(path);
			// The delay comes before any answer, so HEAD requests and missing paths under /slow
			// are slow too.
			if (path.startsWith("/slow")) {
				sleep(800L);
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if (exchange.getRequestMethod().equals("HEAD")) {
				// A length of -1 sends no body, so HEAD reports only the size.
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				exchange.sendResponseHeaders(200, -1);
			} else if (path.startsWith("/stall")) {
				// Announces the full length but writes three bytes, so a reader blocks mid-body
				// until the exchange closes short after 5 s.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body, 0, 3);
				exchange.getResponseBody().flush();
				sleep(5_000L);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
		}
	}

	/** A sine tone made by ffmpeg, as WAV bytes. */
	static byte[] tone(double seconds) throws IOException, InterruptedException {
		return tone(seconds, ".wav");
	}

	/** A sine tone made by ffmpeg, in the format its file ending names. */
	static byte[] tone(double seconds, String ending) throws IOException, InterruptedException {
		// The temp file's ending picks ffmpeg's output format, and -y lets ffmpeg overwrite the
		// empty file just created.
		Path file = Files.createTempFile("tone", ending);
		Process process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, file.toString())
				.inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("ffmpeg could not make a tone");
		}
		return Files.readAllBytes(file);
	}

	static class_1799 hold(Game game, class_1799 stack) {
		game.onServer(() -> game.player.method_6122(class_1268.field_5808, stack));
		return stack;
	}

	/** Right-clicks with the held disc, fills the screen in and saves. */
	static void save(Game game, String song, String artist, String url) {
		game.useItem(class_1268.field_5808);
		game.typeInto(0, song);
		game.typeInto(1, artist);
		game.typeInto(2, url);
		game.press("Save");
	}

	/** Saves and returns the chat lines up to the answer. */
	static List<String> record(Game game, String song, String artist, String url) {
		// Counted before saving, so only lines that came after the save are returned.
		int before = game.chat().size();
		save(game, song, artist, url);
		// If neither answer comes within 60 s, whatever arrived is returned anyway.
		Game.await(() -> chatSince(game, before).stream().anyMatch(line -> line.contains("Recording saved") || line.contains("Recording failed")), 60_000);
		return chatSince(game, before);
	}

	static List<String> chatSince(Game game, int index) {
		return game.chat().stream().skip(index).map(class_2561::getString).toList();
	}

	static String read(Path file) {
		try {
			// A missing file reads as empty, so a poll can start before the file is written.
			return Files.exists(file) ? Files.readString(file) : "";
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}
