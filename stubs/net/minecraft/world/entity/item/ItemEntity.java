// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only what the mod uses.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A dropped stack lying in the world. It falls (or floats up in water), slides to a stop, goes into
 * the inventory of a player who stands on it once its pick-up delay is over, and vanishes after
 * five minutes.
 */
public class ItemEntity extends Entity {
    /** Ticks a dropped stack lasts. */
    private static final int LIFETIME = 6000;
    /** Share of sideways speed kept each tick. */
    private static final double FRICTION = 0.6;
    /** Upward speed gained per tick in water, and the most it reaches: dropped stacks float up. */
    private static final double WATER_RISE = 0.01;
    private static final double MAX_RISE = 0.06;

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /** A stack at a position, with no pick-up delay; not yet added to the level. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    /** The dropped stack. */
    public ItemStack getItem() {
        return item;
    }

    /** Named after the stack it carries. */
    @Override
    public Component getName() {
        return item.getHoverName();
    }

    /** Replaces the dropped stack. */
    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    /** Ticks before a player can pick the stack up. */
    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty() || ++age >= LIFETIME) {
            discard();
            return;
        }
        if (isInWater()) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x, Math.min(motion.y + WATER_RISE, MAX_RISE), motion.z);
        } else {
            applyGravity();
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * FRICTION, onGround() ? 0.0 : motion.y, motion.z * FRICTION);
        if (pickupDelay > 0) {
            pickupDelay--;
        } else {
            for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                player.getInventory().add(item);
                if (item.isEmpty()) {
                    discard();
                    return;
                }
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
