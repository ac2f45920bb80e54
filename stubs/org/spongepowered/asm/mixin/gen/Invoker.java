// Stand-in for Mixin's @Invoker: the target implements the mixin interface and this method calls the named one.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Invoker {
	/**
	 * Required here; Mixin can infer the target from the method's name.
	 */
	String value();
}
