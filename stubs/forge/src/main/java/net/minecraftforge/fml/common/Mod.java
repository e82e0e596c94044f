// Stand-in for Forge's @Mod: names the mod class the loader constructs; EventBusSubscriber marks classes
// whose static @SubscribeEvent methods the loader registers on the mod bus or the game bus.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        String modid() default "";

        /** The sides this subscriber loads on; empty means both. */
        Dist[] value() default {};

        Bus bus() default Bus.FORGE;

        enum Bus { FORGE, MOD }
    }
}
