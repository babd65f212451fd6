// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.OpenDoorGoal: only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Opens a closed wooden door the mob walks into (both halves) and, with {@code closeDoor}, shuts
 * it again once the mob has left it behind for a second.
 */
public class OpenDoorGoal extends Goal {
    private static final int CLOSE_DELAY = 20;
    /** Squared distance from the door's centre within which the mob still counts as in the doorway. */
    private static final double DOORWAY_SQR = 1.5 * 1.5;

    private final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canUse() {
        BlockPos feet = mob.blockPosition();
        for (BlockPos pos : new BlockPos[] {feet, feet.relative(mob.getDirection())}) {
            if (isWoodenDoor(mob.level().getBlockState(pos)) && !isOpen(mob.level().getBlockState(pos))) {
                doorPos = pos;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        return closeDoor && (forgetTime > 0 || mob.distanceToSqr(doorPos.getX() + 0.5, doorPos.getY(), doorPos.getZ() + 0.5) < DOORWAY_SQR);
    }

    @Override
    public void start() {
        forgetTime = CLOSE_DELAY;
        setOpen(true);
    }

    @Override
    public void stop() {
        if (closeDoor) setOpen(false);
    }

    @Override
    public void tick() { forgetTime--; }

    /** Sets the door at {@link #doorPos} and its other half open or shut. */
    private void setOpen(boolean open) {
        Level level = mob.level();
        for (BlockPos pos : new BlockPos[] {doorPos.below(), doorPos, doorPos.above()}) {
            BlockState state = level.getBlockState(pos);
            BooleanProperty openProperty = openProperty(state);
            if (isWoodenDoor(state) && openProperty != null) {
                level.setBlock(pos, state.setValue(openProperty, open), Block.UPDATE_ALL);
            }
        }
    }

    /** A door block other than the iron one, which only redstone opens. */
    private static boolean isWoodenDoor(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && id.getPath().endsWith("_door") && !id.getPath().equals("iron_door");
    }

    private static boolean isOpen(BlockState state) {
        BooleanProperty openProperty = openProperty(state);
        return openProperty != null && state.getValue(openProperty);
    }

    /** The state's "open" property, or null when it has none. */
    private static BooleanProperty openProperty(BlockState state) {
        for (Property<?> property : state.getValues().keySet()) {
            if (property instanceof BooleanProperty bool && bool.getName().equals("open")) return bool;
        }
        return null;
    }
}
