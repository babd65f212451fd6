// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent: only what the mod uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted on the game bus after the server has stopped and saved. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    /** The event for {@code server}. */
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
