// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what the mod uses.
// Stand-in only (not Minecraft's forms): the constructor, which opens the world folder and starts
// the server, tickServer() without arguments, and stopServer(), which saves.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The server: one overworld, the command tree, and the tick loop the host drives. */
public class MinecraftServer {
    private final Path worldFolder;
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands;
    private int tickCount;

    /**
     * Opens (or creates) the world in {@code worldFolder}, loads the overworld, builds the command
     * tree (posting NeoForge's register-commands event) and posts the server-started event. The
     * constructing thread is the server thread.
     */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, worldFolder);
        levels.put(Level.OVERWORLD, overworld);
        overworld.loadEntities();
        this.commands = new Commands();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** The overworld. */
    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** Every level. */
    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** Ticks since the server started. */
    public int getTickCount() {
        return tickCount;
    }

    /** A path in the world folder. */
    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    /** Whether the caller runs on the server thread. */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** The command tree. */
    public Commands getCommands() {
        return commands;
    }

    /** One server tick: NeoForge's pre-tick event, every level's tick, then the post-tick event. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stops the server: the stopping event, a save of every level, then the stopped event. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels.values()) level.save();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
