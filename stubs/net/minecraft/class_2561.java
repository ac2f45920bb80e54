// Stand-in for Minecraft's Text and MutableText (intermediary class_2561, class_5250 folded in): a literal
// or a translation key read from assets/<namespace>/lang/en_us.json, with a style.
package net.minecraft;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

public class class_2561 {
	private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

	private final String literal;
	private final String key;
	private class_2583 style = class_2583.field_24360;

	private class_2561(String literal, String key) {
		this.literal = literal;
		this.key = key;
	}

	public static class_2561 method_43470(String literal) {
		return new class_2561(literal, null);
	}

	public static class_2561 method_43471(String key) {
		return new class_2561(null, key);
	}

	public static class_2561 method_43473() {
		return new class_2561("", null);
	}

	/**
	 * Translations come only from en_us.json of the namespace in the key's second dot-separated
	 * part, or minecraft for a one-part key; Minecraft looks keys up in the whole loaded language.
	 */
	public String getString() {
		if (this.key == null) {
			return this.literal;
		}
		String[] parts = this.key.split("\\.");
		String namespace = parts.length > 1 ? parts[1] : "minecraft";
		return LANGUAGES.computeIfAbsent(namespace, class_2561::loadLanguage).getOrDefault(this.key, this.key);
	}

	public class_2583 method_10866() {
		return this.style;
	}

	public class_2561 method_10862(class_2583 style) {
		this.style = style;
		return this;
	}

	public class_2561 method_27692(class_124 formatting) {
		return this.method_10862(this.style.method_10977(formatting));
	}

	public class_2561 method_27694(UnaryOperator<class_2583> styleUpdater) {
		return this.method_10862(styleUpdater.apply(this.style));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> loadLanguage(String namespace) {
		String resource = "assets/" + namespace + "/lang/en_us.json";
		try (InputStream input = class_2561.class.getClassLoader().getResourceAsStream(resource)) {
			return input == null ? Map.of() : new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), Map.class);
		} catch (java.io.IOException exception) {
			throw new java.io.UncheckedIOException(exception);
		}
	}
}
