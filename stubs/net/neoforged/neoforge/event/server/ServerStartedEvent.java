// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent: only what the mod uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted on the game bus after the server has started, before players join. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    /** The event for {@code server}. */
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
