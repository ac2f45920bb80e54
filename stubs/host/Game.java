// Stand-in for the game around the mod, one JVM like singleplayer: plays Fabric Loader's launcher (the game
// folder, then the "main" and "client" entrypoints), starts the client and the integrated server, joins players,
// and does what a player's hands do: right-clicks, typing into the open screen and clicking its buttons.
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1813;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2619;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

public final class Game {
	public final MinecraftServer server = new MinecraftServer();
	public final class_310 client;
	/** The server side of the client's player, once joined. */
	public volatile class_3222 player;

	private Game(Path gameDir) {
		this.client = new class_310(gameDir.toFile());
	}

	public static Game launch(Path gameDir) {
		return launch(gameDir, true);
	}

	/** Without the server mod, the integrated server runs no "main" entrypoint, like a server without the mod. */
	public static Game launch(Path gameDir, boolean serverMod) {
		FabricLoader.getInstance().setGameDir(gameDir);
		Game game = new Game(FabricLoader.getInstance().getGameDir());
		if (serverMod) {
			FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		}
		FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
		game.server.start();
		game.onServer(game.server::method_30002);
		return game;
	}

	/** A client with the mod joins as the client's player; one without it has no client in this JVM. */
	public class_3222 join(String name, boolean modded) {
		class_3218 world = this.server.method_30002();
		class_3222 joining = new class_3222(this.server, world, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		joining.method_5814(0.5, 64.0, 0.5);
		class_3244 handler = new class_3244(joining, modded);
		joining.field_13987 = handler;
		if (modded) {
			this.player = joining;
			this.onClient(() -> {
				class_638 clientWorld = new class_638(world);
				this.client.joined(new class_634(handler), clientWorld, new class_746(clientWorld, joining));
			});
		}
		this.onServer(() -> {
			this.server.method_3760().method_14571().add(joining);
			world.method_8649(joining);
			ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, (id, buf) -> ServerPlayNetworking.send(joining, id, buf), this.server);
		});
		return joining;
	}

	public void placeJukebox(class_2338 pos) {
		this.onServer(() -> this.server.method_30002().method_8501(pos, class_2246.field_10223.method_9564()));
	}

	public class_2619 jukebox(class_2338 pos) {
		return (class_2619) this.server.method_30002().method_8321(pos);
	}

	/** Right-click in the air: the client's use, then the server's. */
	public void useItem(class_1268 hand) {
		this.onClient(() -> UseItemCallback.EVENT.invoker().interact(this.client.field_1724, this.client.field_1687, hand));
		this.onServer(() -> UseItemCallback.EVENT.invoker().interact(this.player, this.player.method_51469(), hand));
	}

	/**
	 * Right-click on a block: the client's use, then the server's; if both pass, vanilla's jukebox use, which
	 * drops the disc it holds or takes the held disc.
	 */
	public void useOnBlock(class_2338 pos, class_1268 hand) {
		class_3965 hit = new class_3965(pos);
		class_1269 clientResult = this.onClient(() -> UseBlockCallback.EVENT.invoker().interact(this.client.field_1724, this.client.field_1687, hand, hit));
		this.onServer(() -> {
			class_3218 world = this.player.method_51469();
			if (clientResult != class_1269.field_5811 || UseBlockCallback.EVENT.invoker().interact(this.player, world, hand, hit) != class_1269.field_5811
					|| !(world.method_8321(pos) instanceof class_2619 jukebox)) {
				return;
			}
			class_1799 held = this.player.method_5998(hand);
			if (!jukebox.method_5438(0).method_7960()) {
				world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5, jukebox.method_5434(0, 1)));
			} else if (held.method_7909() instanceof class_1813) {
				jukebox.method_5447(0, held.method_7972());
				held.method_7934(1);
			}
		});
	}

	public class_437 screen() {
		return this.client.field_1755;
	}

	/** Clicks the screen's text field with that index, selects all it holds, erases it and types the text. */
	public void typeInto(int fieldIndex, String text) {
		this.onClient(() -> {
			class_437 screen = this.client.field_1755;
			click(screen, screen.method_25396().stream().filter(class_342.class::isInstance).map(class_342.class::cast).toList().get(fieldIndex));
			screen.method_25404(class_342.KEY_A, 0, class_342.CONTROL);
			screen.method_25404(class_342.KEY_BACKSPACE, 0, 0);
			for (char character : text.toCharArray()) {
				screen.method_25400(character, 0);
			}
		});
	}

	public void press(String buttonLabel) {
		this.onClient(() -> {
			class_437 screen = this.client.field_1755;
			click(screen, screen.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
					.filter(button -> button.method_25369().getString().equals(buttonLabel)).findFirst().orElseThrow());
		});
	}

	public List<String> screenText() {
		return this.onClient(() -> {
			class_332 context = new class_332();
			this.client.field_1755.method_25394(context, 0, 0, 0.0F);
			return context.drawnText;
		});
	}

	public List<class_2561> tooltip(class_1799 stack) {
		return this.onClient(() -> stack.method_7950(this.client.field_1724, null));
	}

	public List<class_2561> chat() {
		return this.client.field_1705.chat;
	}

	public <T> T onServer(Supplier<T> task) {
		return run(this.server, task);
	}

	public void onServer(Runnable task) {
		run(this.server, () -> {
			task.run();
			return null;
		});
	}

	public <T> T onClient(Supplier<T> task) {
		return run(this.client, task);
	}

	public void onClient(Runnable task) {
		run(this.client, () -> {
			task.run();
			return null;
		});
	}

	public static boolean await(BooleanSupplier condition, long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	private static void click(class_437 screen, class_339 widget) {
		screen.method_25402(widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0, 0);
	}

	private static <T> T run(Executor thread, Supplier<T> task) {
		return CompletableFuture.supplyAsync(task, thread).orTimeout(30, TimeUnit.SECONDS).join();
	}
}
