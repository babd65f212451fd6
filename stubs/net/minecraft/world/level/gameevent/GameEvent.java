// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: only what the mod uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** A vibration-producing event; game events are inert here. */
public final class GameEvent {
    public static final Holder<GameEvent> CONTAINER_OPEN = Holder.direct(new GameEvent());

    private GameEvent() {
    }
}
