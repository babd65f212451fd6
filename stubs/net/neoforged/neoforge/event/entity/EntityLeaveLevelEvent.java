// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent: only what the mod uses.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Posted on the game bus when an entity leaves a level (removed, or unloaded on shutdown). */
public class EntityLeaveLevelEvent extends EntityEvent {
    private final Level level;

    /** The event for {@code entity} leaving {@code level}. */
    public EntityLeaveLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    /** The level left. */
    public Level getLevel() {
        return level;
    }
}
