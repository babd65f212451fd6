// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator: only what the mod
// uses.
package net.minecraft.world.level.pathfinder;

/** What a mob's path may go through: here, doors. */
public class NodeEvaluator {
    private boolean canPassDoors = true;
    private boolean canOpenDoors;

    public boolean canPassDoors() { return canPassDoors; }

    public void setCanPassDoors(boolean canPassDoors) { this.canPassDoors = canPassDoors; }

    public boolean canOpenDoors() { return canOpenDoors; }

    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }
}
