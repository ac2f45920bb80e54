// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client, with its render thread
// (method_1514 runs the queued tasks), HUD, world, player, current screen and sound manager.
package net.minecraft;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.server.MinecraftServer;

public class class_310 implements Executor {
	private static class_310 instance;

	public final File field_1697;
	public final class_329 field_1705 = new class_329();
	public final class_761 field_1769 = new class_761();
	public final class_327 field_1772 = new class_327();
	public volatile class_638 field_1687;
	public volatile class_746 field_1724;
	public volatile class_437 field_1755;
	private volatile class_634 networkHandler;
	private final class_1144 soundManager = new class_1144();
	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

	public class_310(File runDirectory) {
		instance = this;
		this.field_1697 = runDirectory;
		Thread thread = new Thread(this::method_1514, "Render thread");
		thread.setDaemon(true);
		thread.start();
	}

	public static class_310 method_1551() {
		return instance;
	}

	public void method_1514() {
		MinecraftServer.runTasks(this.tasks, "Render thread", null);
	}

	@Override
	public void execute(Runnable task) {
		this.tasks.add(task);
	}

	public void method_1507(class_437 screen) {
		this.field_1755 = screen;
		if (screen != null) {
			// Fixed size; Minecraft passes the window's scaled width and height.
			screen.method_25423(this, 427, 240);
		}
	}

	public class_1144 method_1483() {
		return this.soundManager;
	}

	/** In singleplayer the game pauses while a screen that pauses is open. */
	public boolean method_1493() {
		class_437 screen = this.field_1755;
		// No singleplayer check, unlike Minecraft.
		return screen != null && screen.method_25421();
	}

	public class_634 method_1562() {
		return this.networkHandler;
	}

	public void joined(class_634 networkHandler, class_638 world, class_746 player) {
		this.networkHandler = networkHandler;
		this.field_1687 = world;
		this.field_1724 = player;
	}
}
