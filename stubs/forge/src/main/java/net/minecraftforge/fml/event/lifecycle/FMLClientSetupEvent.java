// Stand-in for Forge's FMLClientSetupEvent: a mod-bus lifecycle event with no content.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
