/*
 * Intercepts client world events before vanilla handling so vanilla jukebox audio does not overlap
 * custom override playback. For event 1010 it cancels when the playback manager already manages
 * the position, or when the block entity there holds a slot-0 item whose NBT has a non-blank
 * CustomMusicDiscOverrideId. For event 1011 at a managed position, it stops the custom playback
 * and lets vanilla processing continue.
 */
package custom.disc.mixin.client;

import custom.disc.ClientDiscPlaybackManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2619;
import net.minecraft.class_310;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class WorldRendererMixin {
	@Inject(method = "method_8567", at = @At("HEAD"), cancellable = true)
	private void customMusicDisc$onProcessWorldEvent(int eventId, class_2338 pos, int data, CallbackInfo ci) {
		// 1010: jukebox starts playing; suppress vanilla audio for overridden discs
		if (eventId == 1010) {
			if (ClientDiscPlaybackManager.isManagedAt(pos)) {
				ci.cancel();
				return;
			}

			class_310 client = class_310.method_1551();
			// With no loaded client world there is no block entity to inspect, so vanilla handling
			// proceeds.
			if (client.field_1687 == null) {
				return;
			}

			class_2586 blockEntity = client.field_1687.method_8321(pos);
			if (blockEntity instanceof class_2619 jukebox) {
				class_1799 stack = jukebox.method_5438(0);
				if (!stack.method_7985()) {
					return;
				}

				String overrideId = stack.method_7969().method_10558("CustomMusicDiscOverrideId");
				if (overrideId.isBlank()) {
					return;
				}

				ci.cancel();
			}

			return;
		}

		// 1011: jukebox stops playing
		if (eventId == 1011 && ClientDiscPlaybackManager.isManagedAt(pos)) {
			ClientDiscPlaybackManager.stopAt(pos);
		}
	}
}
