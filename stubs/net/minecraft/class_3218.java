// Stand-in for Minecraft's ServerWorld (intermediary class_3218): entity queries, and world events sent to
// the clients of the players in it.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
	private final MinecraftServer server;

	public class_3218(MinecraftServer server) {
		super(false, null);
		this.server = server;
	}

	public List<class_3222> method_18456() {
		return this.server.method_3760().method_14571().stream().filter(player -> player.method_51469() == this).toList();
	}

	public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
		return this.entities.stream().filter(type::isInstance).map(type::cast)
				.filter(entity -> box.method_1008(entity.method_23317(), entity.method_23318(), entity.method_23321()) && predicate.test(entity))
				.toList();
	}

	/** A world tick: here, only jukeboxes tick. */
	public void tick() {
		for (class_2586 blockEntity : this.blockEntities.values()) {
			if (blockEntity instanceof class_2619 jukebox) {
				jukebox.tick();
			}
		}
	}

	@Override
	public void method_20290(int eventId, class_2338 pos, int data) {
		// All players here; Minecraft only reaches players within 64 blocks.
		for (class_3222 player : this.method_18456()) {
			player.field_13987.sendToClient(client -> client.field_1687.method_20290(eventId, pos, data));
		}
	}
}
