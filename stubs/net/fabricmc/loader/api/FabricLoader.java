// Stand-in for Fabric Loader's FabricLoader: the game and config folders, and the entrypoints that the
// fabric.mod.json files on the classpath name.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private volatile Path gameDir = Path.of("run").toAbsolutePath();

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getGameDir() {
		return this.gameDir;
	}

	/**
	 * Fabric Loader also creates this folder when it is missing; this stub only builds the path.
	 */
	public Path getConfigDir() {
		return this.gameDir.resolve("config");
	}

	public void setGameDir(Path gameDir) {
		this.gameDir = gameDir.toAbsolutePath();
	}

	/**
	 * Each call builds new instances here; Fabric Loader reuses one per entrypoint.
	 */
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> entrypoints = new ArrayList<>();
		try {
			for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					JsonObject entrypointMap = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
					if (entrypointMap == null || !entrypointMap.has(key)) {
						continue;
					}
					for (JsonElement className : entrypointMap.getAsJsonArray(key)) {
						entrypoints.add(type.cast(Class.forName(className.getAsString()).getConstructor().newInstance()));
					}
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Could not create entrypoint " + key, exception);
		}
		return entrypoints;
	}
}
