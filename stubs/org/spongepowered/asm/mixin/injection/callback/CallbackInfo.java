// Stand-in for Mixin's CallbackInfo: lets a cancellable injection make its target method return.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
	private final String name;
	private final boolean cancellable;
	private boolean cancelled;

	public CallbackInfo(String name, boolean cancellable) {
		this.name = name;
		this.cancellable = cancellable;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	public void cancel() {
		if (!this.cancellable) {
			throw new IllegalStateException("The injection into " + this.name + " is not cancellable");
		}
		this.cancelled = true;
	}
}
