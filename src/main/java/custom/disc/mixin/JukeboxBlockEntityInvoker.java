/*
 * Exposes method_49214 of class_2619, the method the stop hook intercepts, as a directly callable
 * interface method.
 */
package custom.disc.mixin;

import net.minecraft.class_2619;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_2619.class)
public interface JukeboxBlockEntityInvoker {
	@Invoker("method_49214")
	void customMusicDisc$invokeStopPlaying();
}
