// Stand-in for Minecraft's integrated server (MinecraftServer): its own server thread, which loads the world
// (method_3735) and then runs the tasks queued with execute and ticks the world 20 times a second.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer implements Executor {
	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private final class_3324 playerManager = new class_3324();
	private volatile class_3218 world;

	public void start() {
		Thread thread = new Thread(() -> {
			this.method_3735();
			runTasks(this.tasks, "Server thread", () -> this.world.tick());
		}, "Server thread");
		thread.setDaemon(true);
		thread.start();
	}

	protected void method_3735() {
		this.world = new class_3218(this);
	}

	@Override
	public void execute(Runnable task) {
		this.tasks.add(task);
	}

	public Iterable<class_3218> method_3738() {
		return List.of(this.world);
	}

	public class_3218 method_30002() {
		return this.world;
	}

	public class_3324 method_3760() {
		return this.playerManager;
	}

	/**
	 * The task loop of a game thread: runs the queued tasks and, given a tick, runs it every 50 ms. An error in
	 * one is logged and the thread goes on.
	 */
	public static void runTasks(LinkedBlockingQueue<Runnable> tasks, String threadName, Runnable tick) {
		long nextTick = System.currentTimeMillis();
		while (true) {
			try {
				Runnable task = tick == null ? tasks.take() : tasks.poll(Math.max(0L, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				if (task != null) {
					task.run();
				}
				if (tick != null && System.currentTimeMillis() >= nextTick) {
					// A late loop runs every missed tick back to back; Minecraft skips ticks once
					// it is over two seconds behind.
					nextTick += 50L;
					tick.run();
				}
			} catch (InterruptedException exception) {
				return;
			} catch (Throwable throwable) {
				System.err.println("Error executing task on " + threadName);
				throwable.printStackTrace();
			}
		}
	}
}
