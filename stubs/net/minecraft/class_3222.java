// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): its server, world and connection.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * method_7353 passes the message straight to this JVM's client player, instead of sending
 * Minecraft's chat packet.
 */
public class class_3222 extends class_1657 {
	public class_3244 field_13987;
	private final MinecraftServer server;
	private volatile boolean disconnected;

	public class_3222(MinecraftServer server, class_3218 world, UUID uuid, String name) {
		super(world, uuid, name, new class_1661(), new class_1703());
		this.server = server;
	}

	public MinecraftServer method_5682() {
		return this.server;
	}

	public class_3218 method_51469() {
		return (class_3218) this.world;
	}

	public boolean method_14239() {
		return this.disconnected;
	}

	public void markDisconnected() {
		this.disconnected = true;
	}

	@Override
	public void method_7353(class_2561 message, boolean overlay) {
		this.field_13987.sendToClient(client -> client.field_1724.method_7353(message, overlay));
	}
}
