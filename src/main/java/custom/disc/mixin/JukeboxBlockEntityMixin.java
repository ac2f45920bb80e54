/*
 * Hooks the start and stop of class_2619 playback on the server to keep clients in step with
 * override playback. When playback starts and the slot-0 item has a registered override, any
 * pending stop approval for the position is dropped and a start packet is broadcast. A stop for
 * such an item is cancelled unless an approval for the position is consumed. Every other
 * server-side stop broadcasts a stop packet.
 */
package custom.disc.mixin;

import custom.disc.ServerDiscOverrideState;
import custom.disc.ServerDiscPlaybackBroadcaster;

import net.minecraft.class_1937;
import net.minecraft.class_2619;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2619.class)
public abstract class JukeboxBlockEntityMixin {
	@Inject(method = "method_49212", at = @At("HEAD"))
	private void customMusicDisc$onStartPlaying(CallbackInfo ci) {
		class_2619 self = (class_2619) (Object) this;
		class_1937 world = self.method_10997();
		if (world instanceof class_3218 serverWorld) {
			String overrideId = ServerDiscOverrideState.getOverrideId(self.method_5438(0));
			if (overrideId != null && ServerDiscOverrideState.hasOverride(overrideId)) {
				// Dropping the approval here stops an approval granted before this start from
				// ending the new playback.
				ServerDiscOverrideState.discardManagedStopApproval(self.method_11016());
				ServerDiscPlaybackBroadcaster.broadcastStart(serverWorld, self.method_11016(), overrideId);
			}
		}
	}

	@Inject(method = "method_49214", at = @At("HEAD"), cancellable = true)
	private void customMusicDisc$onStopPlaying(CallbackInfo ci) {
		class_2619 self = (class_2619) (Object) this;
		class_1937 world = self.method_10997();
		if (world instanceof class_3218 serverWorld) {
			String overrideId = ServerDiscOverrideState.getOverrideId(self.method_5438(0));
			boolean managedOverride = overrideId != null && ServerDiscOverrideState.hasOverride(overrideId);
			// Managed discs only stop when the stop was approved beforehand
			if (managedOverride && !ServerDiscOverrideState.consumeManagedStopApproval(self.method_11016())) {
				ci.cancel();
				return;
			}

			ServerDiscPlaybackBroadcaster.broadcastStop(serverWorld, self.method_11016());
		}
	}
}
