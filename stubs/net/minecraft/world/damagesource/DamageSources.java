// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: only what the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of one level. */
public final class DamageSources {
    /** A mob's melee hit. */
    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(mob);
    }

    /** A player's melee hit. */
    public DamageSource playerAttack(Player player) {
        return new DamageSource(player);
    }
}
