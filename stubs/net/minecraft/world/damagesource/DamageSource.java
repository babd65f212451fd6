// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: only what the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** Who or what dealt damage. */
public class DamageSource {
    private final Entity causingEntity;

    /** Damage caused by {@code causingEntity} (null for none). */
    public DamageSource(Entity causingEntity) {
        this.causingEntity = causingEntity;
    }

    /** The entity responsible (the attacker), or null. */
    public Entity getEntity() {
        return causingEntity;
    }
}
