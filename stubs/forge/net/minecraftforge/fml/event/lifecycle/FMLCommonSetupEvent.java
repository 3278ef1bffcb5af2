// Stand-in for Forge's FMLCommonSetupEvent, posted on the mod bus. The real Forge supplies it.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
