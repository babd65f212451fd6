// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor: only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A server-side view of a level, as spawn checks receive it. */
public interface ServerLevelAccessor extends BlockGetter {
    /** The level itself. */
    ServerLevel getLevel();
}
