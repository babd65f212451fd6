// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent: only what the mod uses.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted on the game bus around each server tick. */
public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    /** The server. */
    public MinecraftServer getServer() {
        return server;
    }

    /** Before the levels tick. */
    public static class Pre extends ServerTickEvent {
        /** The event for {@code server}. */
        public Pre(MinecraftServer server) {
            super(server);
        }
    }

    /** After the levels ticked. */
    public static class Post extends ServerTickEvent {
        /** The event for {@code server}. */
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
