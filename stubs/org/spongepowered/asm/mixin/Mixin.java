// Stand-in for Mixin's @Mixin: the classes a mixin is applied to (by MixinWeaver at build time).
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Mixin {
	/**
	 * Required here; Mixin lets it default to empty and also takes targets by name.
	 */
	Class<?>[] value();
}
