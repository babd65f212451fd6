// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: only what the mod uses (it is the
// superclass of AbstractVillager).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A mob that can be young and bred; the stand-in's are always grown. */
public abstract class AgeableMob extends PathfinderMob {

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** The young that breeding with {@code partner} gives, or null when it cannot breed. */
    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);
}
