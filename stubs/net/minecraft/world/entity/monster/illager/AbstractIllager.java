// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.AbstractIllager: only what the mod uses.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The illager family. */
public abstract class AbstractIllager extends Monster {

    protected AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }
}
