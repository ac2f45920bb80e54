// Stand-in for Fabric API's PlayerLookup: the players whose view distance (10 chunks) takes in a position.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class PlayerLookup {
	private static final int VIEW_DISTANCE_CHUNKS = 10;

	private PlayerLookup() {
	}

	public static Collection<class_3222> tracking(class_3218 world, class_2338 pos) {
		// This stub uses a fixed 10-chunk square, while Fabric uses the server's view distance.
		return world.method_18456().stream()
				.filter(player -> Math.abs(((int) Math.floor(player.method_23317()) >> 4) - (pos.method_10263() >> 4)) <= VIEW_DISTANCE_CHUNKS
						&& Math.abs(((int) Math.floor(player.method_23321()) >> 4) - (pos.method_10260() >> 4)) <= VIEW_DISTANCE_CHUNKS)
				.toList();
	}
}
