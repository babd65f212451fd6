// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityEvent: only what the mod uses.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** An event about one entity. */
public abstract class EntityEvent extends Event {
    private final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    /** The entity. */
    public Entity getEntity() {
        return entity;
    }
}
