// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what the mod uses.
// Stand-in shape: built from its level and a name (the game builds it from a login profile); the
// world has one level, so teleportTo another level is refused.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;

/** The server's side of a connected player: the player the host joins. */
public class ServerPlayer extends Player {
    private Input lastClientInput = Input.EMPTY;

    /** A player named {@code name} in {@code level}; the host adds it to the level. */
    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The movement keys the client last sent. */
    public Input getLastClientInput() {
        return lastClientInput;
    }

    /** Records the movement keys the client sent. */
    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
    }

    /**
     * Moves the player to the position (each coordinate and angle named in {@code relatives} is
     * added to the current one instead) and gets it off any vehicle. Returns false for another level.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean setCamera) {
        if (level != level()) return false;
        stopRiding();
        snapTo(relatives.contains(Relative.X) ? getX() + x : x,
                relatives.contains(Relative.Y) ? getY() + y : y,
                relatives.contains(Relative.Z) ? getZ() + z : z,
                relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot,
                relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot);
        setDeltaMovement(0.0, 0.0, 0.0);
        return true;
    }
}
