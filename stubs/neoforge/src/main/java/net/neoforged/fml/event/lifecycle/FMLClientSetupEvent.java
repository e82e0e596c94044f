// Stand-in for FML's FMLClientSetupEvent: posted on the mod bus on the physical client only.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
