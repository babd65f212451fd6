// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.ZombifiedPiglin: only what the mod uses.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A zombie kind that is neutral until hurt, as every stand-in monster is. */
public class ZombifiedPiglin extends Zombie {

    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }
}
