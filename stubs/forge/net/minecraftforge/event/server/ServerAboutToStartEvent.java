// Stand-in for Forge's ServerAboutToStartEvent, posted on the Forge bus. The real Forge supplies it.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}
