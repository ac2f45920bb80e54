// Stand-in for Minecraft's World (intermediary class_1937): blocks, block entities and entities by position.
// The client world shares the server world's maps, standing in for Minecraft's own chunk sync.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class class_1937 {
	public final boolean field_9236;
	protected final Map<Long, class_2680> blockStates;
	protected final Map<Long, class_2586> blockEntities;
	protected final List<class_1297> entities;

	protected class_1937(boolean isClient, class_1937 shared) {
		this.field_9236 = isClient;
		this.blockStates = shared == null ? new ConcurrentHashMap<>() : shared.blockStates;
		this.blockEntities = shared == null ? new ConcurrentHashMap<>() : shared.blockEntities;
		this.entities = shared == null ? new CopyOnWriteArrayList<>() : shared.entities;
	}

	public boolean method_8608() {
		return this.field_9236;
	}

	/**
	 * Positions beyond build height read as air here, not Minecraft's void air.
	 */
	public class_2680 method_8320(class_2338 pos) {
		return this.blockStates.getOrDefault(pos.method_10063(), class_2246.field_10124.method_9564());
	}

	public class_2586 method_8321(class_2338 pos) {
		return this.blockEntities.get(pos.method_10063());
	}

	/**
	 * Always replaces the block entity; Minecraft keeps one whose block is unchanged.
	 */
	public void method_8501(class_2338 pos, class_2680 state) {
		this.blockStates.put(pos.method_10063(), state);
		this.blockEntities.remove(pos.method_10063());
		class_2586 blockEntity = state.method_26204().method_10123(pos, state);
		if (blockEntity != null) {
			blockEntity.method_31662(this);
			this.blockEntities.put(pos.method_10063(), blockEntity);
		}
	}

	/**
	 * Duplicates are kept; Minecraft refuses an entity whose UUID is already present.
	 */
	public boolean method_8649(class_1297 entity) {
		entity.world = this;
		return this.entities.add(entity);
	}

	public boolean method_22340(class_2338 pos) {
		return Math.abs(pos.method_10263()) < 30_000_000 && Math.abs(pos.method_10260()) < 30_000_000;
	}

	public abstract void method_20290(int eventId, class_2338 pos, int data);
}
