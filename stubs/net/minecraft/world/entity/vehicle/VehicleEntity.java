// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.VehicleEntity: only what the mod uses.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** A rideable entity that breaks into an item. */
public abstract class VehicleEntity extends Entity {

    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The item the vehicle drops when it breaks. */
    protected abstract Item getDropItem();
}
