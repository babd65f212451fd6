// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobSpawnEvent: only what the mod uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

/** Holder of the spawn events. */
public final class MobSpawnEvent {
    private MobSpawnEvent() {
    }

    /** Posted on the game bus before a mob spawns at a spot; listeners may force or refuse the spawn. */
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final EntitySpawnReason spawnType;
        private final BlockPos pos;
        private final boolean defaultResult;
        private Result result = Result.DEFAULT;

        /** The check of {@code entityType} spawning at {@code pos}; {@code defaultResult} is the game's own answer. */
        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, EntitySpawnReason spawnType,
                BlockPos pos, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
            this.defaultResult = defaultResult;
        }

        /** The type about to spawn. */
        public EntityType<?> getEntityType() {
            return entityType;
        }

        /** The level. */
        public ServerLevelAccessor getLevel() {
            return level;
        }

        /** Why the mob spawns. */
        public EntitySpawnReason getSpawnType() {
            return spawnType;
        }

        /** Where. */
        public BlockPos getPos() {
            return pos;
        }

        /** Overrides the game's answer. */
        public void setResult(Result result) {
            this.result = result;
        }

        /** The listeners' answer. */
        public Result getResult() {
            return result;
        }

        /** Whether the spawn goes ahead. */
        public boolean getPlacementCheckResult() {
            return result == Result.DEFAULT ? defaultResult : result == Result.SUCCEED;
        }

        /** A listener's answer. */
        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }
    }
}
