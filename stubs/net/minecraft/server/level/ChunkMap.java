// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what the mod uses.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** The level's chunk storage: which chunks were ever generated (loaded at least once). */
public class ChunkMap {
    /** Generated chunks; the level saves and restores them. */
    final Set<ChunkPos> generated = ConcurrentHashMap.newKeySet();

    /** The stored data of a chunk: empty when the chunk was never generated. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        if (!generated.contains(pos)) return CompletableFuture.completedFuture(Optional.empty());
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x());
        tag.putInt("zPos", pos.z());
        return CompletableFuture.completedFuture(Optional.of(tag));
    }
}
