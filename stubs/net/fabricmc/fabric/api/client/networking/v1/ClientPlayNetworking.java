// Stand-in for Fabric API's ClientPlayNetworking: the client's channel receivers, called on the network thread;
// the client can send only on a channel that the server registered.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
	private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

	private ClientPlayNetworking() {
	}

	public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
		return RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	public static boolean hasReceiver(class_2960 channel) {
		return RECEIVERS.containsKey(channel);
	}

	/**
	 * Fabric API checks the channels the server announced for this connection; this stub looks at
	 * the server's global receivers directly.
	 */
	public static boolean canSend(class_2960 channel) {
		return class_310.method_1551().method_1562() != null && ServerPlayNetworking.hasReceiver(channel);
	}

	public static void send(class_2960 channel, class_2540 buf) {
		class_634 handler = class_310.method_1551().method_1562();
		byte[] bytes = buf.toByteArray();
		handler.connection.sendToServer(() -> ServerPlayNetworking.receive(handler.connection.method_32311(), channel, new class_2540(bytes)));
	}

	public static void receive(class_2960 channel, class_2540 buf) {
		PlayChannelHandler handler = RECEIVERS.get(channel);
		class_310 client = class_310.method_1551();
		if (handler != null) {
			handler.receive(client, client.method_1562(), buf, ClientPlayNetworking::send);
		}
	}

	@FunctionalInterface
	public interface PlayChannelHandler {
		void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
	}
}
