// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityJoinLevelEvent: only what the mod uses.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus when an entity is added to a level; cancelling keeps it out. */
public class EntityJoinLevelEvent extends EntityEvent implements ICancellableEvent {
    private final Level level;

    /** The event for {@code entity} joining {@code level}. */
    public EntityJoinLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    /** The level joined. */
    public Level getLevel() {
        return level;
    }
}
