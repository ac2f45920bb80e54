// Stand-in for Minecraft's Registry (intermediary class_2378): the id and raw id of each entry.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_2378<T> {
	private final List<T> entries = new CopyOnWriteArrayList<>();
	private final Map<T, class_2960> ids = new ConcurrentHashMap<>();

	/**
	 * Duplicate ids are accepted here; Minecraft's registry throws on a duplicate key.
	 */
	public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
		registry.entries.add(entry);
		registry.ids.put(entry, id);
		return entry;
	}

	public class_2960 method_10221(T entry) {
		return this.ids.get(entry);
	}

	public int method_10206(T entry) {
		return this.entries.indexOf(entry);
	}

	public T method_10200(int rawId) {
		return rawId >= 0 && rawId < this.entries.size() ? this.entries.get(rawId) : null;
	}
}
