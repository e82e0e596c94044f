// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to the game's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** The stand-in KeyMapping already listens from construction, so this only hands it back. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }
}
