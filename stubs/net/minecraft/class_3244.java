// Stand-in for Minecraft's ServerPlayNetworkHandler with its connection (intermediary class_3244, class_2535):
// a network thread each way between a server player and the client in this JVM. A connection without the
// mod has no client here: what is sent to it goes nowhere.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
	public final boolean modded;
	public volatile class_2561 disconnectReason;
	private final class_3222 player;
	private final ExecutorService toClient = networkThread("Netty Server IO");
	private final ExecutorService toServer = networkThread("Netty Client IO");

	public class_3244(class_3222 player, boolean modded) {
		this.player = player;
		this.modded = modded;
	}

	public class_3222 method_32311() {
		return this.player;
	}

	/**
	 * Minecraft also sends the client a disconnect packet and removes the player on the server
	 * thread; this stub removes it at once, on the calling thread.
	 */
	public void method_14367(class_2561 reason) {
		this.disconnectReason = reason;
		this.player.markDisconnected();
		MinecraftServer server = this.player.method_5682();
		server.method_3760().method_14571().remove(this.player);
		this.player.method_51469().entities.remove(this.player);
		System.out.println("[Server] " + this.player.method_5477().getString() + " lost connection: " + reason.getString());
	}

	/** Carries a packet to the client's network thread; the task decides which thread handles it. */
	public void sendRaw(Runnable clientNetworkTask) {
		if (this.modded) {
			this.toClient.execute(clientNetworkTask);
		}
	}

	/** A vanilla packet: handled on the client's render thread. */
	public void sendToClient(Consumer<class_310> task) {
		this.sendRaw(() -> class_310.method_1551().execute(() -> task.accept(class_310.method_1551())));
	}

	/** A packet from the client, handled on the server's network thread. */
	public void sendToServer(Runnable serverNetworkTask) {
		if (!this.player.method_14239()) {
			this.toServer.execute(serverNetworkTask);
		}
	}

	private static ExecutorService networkThread(String name) {
		return Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		});
	}
}
