// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData: only what the mod uses. A
// plain class here (the host's is an interface with server-side subtypes).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** A level's clocks, weather and spawn point. */
public class LevelData {
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private final RespawnData respawnData;

    /** Data with the given values. */
    public LevelData(long gameTime, long dayTime, boolean raining, boolean thundering, RespawnData respawnData) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
        this.raining = raining;
        this.thundering = thundering;
        this.respawnData = respawnData;
    }

    /** Ticks since the level was created. */
    public long getGameTime() {
        return gameTime;
    }

    /** Sets the tick count. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** The day clock: 0 is sunrise, 6000 noon, 13000 night; 24000 a day. */
    public long getDayTime() {
        return dayTime;
    }

    /** Sets the day clock. */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Whether it rains. */
    public boolean isRaining() {
        return raining;
    }

    /** Sets the rain. */
    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    /** Whether it thunders. */
    public boolean isThundering() {
        return thundering;
    }

    /** Sets the thunder. */
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    /** Where players spawn. */
    public RespawnData getRespawnData() {
        return respawnData;
    }

    /** The world spawn point. */
    public record RespawnData(BlockPos pos) {
    }
}
