// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what the mod uses.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Which chunks of a level are loaded: those within {@value #PLAYER_RADIUS} chunks of a player,
 * those within a ticket's radius, and those loaded by {@code getChunk} during the current tick.
 * Loading happens at once. A loaded chunk counts as generated from then on.
 */
public class ServerChunkCache {
    /** Chunks kept loaded around each player, in chunks: the game's default view distance. */
    public static final int PLAYER_RADIUS = 10;

    /** The level's chunk storage. */
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final Set<Ticket> tickets = new LinkedHashSet<>();
    private final Set<ChunkPos> loadedThisTick = new HashSet<>();

    /** The chunk source of {@code level}, generating with {@code generator}. */
    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    /** The world generator. */
    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** The generator's noise state. */
    public RandomState randomState() {
        return randomState;
    }

    /** Whether the chunk is loaded. */
    public boolean hasChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        boolean loaded = loadedThisTick.contains(pos)
                || tickets.stream().anyMatch(t -> t.pos().getChessboardDistance(pos) <= t.radius())
                || level.players().stream().anyMatch(p -> ChunkPos.containing(p.blockPosition())
                        .getChessboardDistance(pos) <= PLAYER_RADIUS);
        if (loaded) chunkMap.generated.add(pos);
        return loaded;
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return hasChunk(x, z) ? new LevelChunk(new ChunkPos(x, z)) : null;
    }

    /** The chunk, loading (and generating) it for the rest of this tick if need be. */
    public LevelChunk getChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        loadedThisTick.add(pos);
        chunkMap.generated.add(pos);
        return new LevelChunk(pos);
    }

    /** Keeps the chunks within {@code radius} of {@code pos} loaded until the ticket is removed. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) chunkMap.generated.add(new ChunkPos(pos.x() + dx, pos.z() + dz));
        }
    }

    /** Removes a ticket added with the same type, position and radius. */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    /** Unloads the chunks that only {@code getChunk} kept, and generates the chunks around players. */
    void tick() {
        loadedThisTick.clear();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = ChunkPos.containing(player.blockPosition());
            for (int dx = -PLAYER_RADIUS; dx <= PLAYER_RADIUS; dx++) {
                for (int dz = -PLAYER_RADIUS; dz <= PLAYER_RADIUS; dz++) {
                    chunkMap.generated.add(new ChunkPos(at.x() + dx, at.z() + dz));
                }
            }
        }
    }

    private record Ticket(TicketType type, ChunkPos pos, int radius) {
    }
}
