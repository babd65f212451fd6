// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent: only what the mod uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted on the game bus when the server begins to stop, before it saves. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    /** The event for {@code server}. */
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
