// Stand-in for Minecraft's NbtCompound (intermediary class_2487): named values, nested compounds and lists.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2487 {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public String method_10558(String key) {
		return this.values.get(key) instanceof String value ? value : "";
	}

	public void method_10582(String key, String value) {
		this.values.put(key, value);
	}

	/**
	 * Only an Integer counts here; Minecraft's getInt reads any numeric tag.
	 */
	public int method_10550(String key) {
		return this.values.get(key) instanceof Integer value ? value : 0;
	}

	public void method_10569(String key, int value) {
		this.values.put(key, value);
	}

	public Object method_10580(String key) {
		return this.values.get(key);
	}

	public void method_10566(String key, Object value) {
		this.values.put(key, value);
	}

	public boolean method_10545(String key) {
		return this.values.containsKey(key);
	}

	public void method_10551(String key) {
		this.values.remove(key);
	}

	public boolean method_33133() {
		return this.values.isEmpty();
	}

	public class_2487 method_10553() {
		class_2487 copy = new class_2487();
		this.values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
		return copy;
	}

	private static Object copyValue(Object value) {
		if (value instanceof class_2487 compound) {
			return compound.method_10553();
		}
		if (value instanceof List<?> list) {
			List<Object> copy = new ArrayList<>();
			list.forEach(element -> copy.add(copyValue(element)));
			return copy;
		}
		return value;
	}
}
