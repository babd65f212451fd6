// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractBoat: only what the mod uses.
// Stand-in shape: plain movement (paddle thrust, gravity unless disabled, friction), no buoyancy.
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A boat: players board it with a click and steer it with the paddle keys. */
public abstract class AbstractBoat extends VehicleEntity {
    /** Speed added per tick while paddling forward, and backward. */
    private static final double FORWARD_THRUST = 0.04;
    private static final double BACKWARD_THRUST = 0.005;
    /** Degrees turned per tick while a turn key is held. */
    private static final float TURN_RATE = 1.0F;
    /** Share of sideways speed kept each tick. */
    private static final double FRICTION = 0.9;

    private final Supplier<Item> dropItem;
    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level, Supplier<Item> dropItem) {
        super(type, level);
        this.dropItem = dropItem;
    }

    @Override
    protected Item getDropItem() {
        return dropItem.get();
    }

    /** The paddle keys held this tick. */
    public void setInput(boolean left, boolean right, boolean up, boolean down) {
        this.inputLeft = left;
        this.inputRight = right;
        this.inputUp = up;
        this.inputDown = down;
    }

    /** How many can ride at once. */
    protected int getMaxPassengers() {
        return 2;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < getMaxPassengers();
    }

    /** The first rider steers. */
    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof LivingEntity living ? living : null;
    }

    /** A click boards the boat when there is a free seat; sneaking never boards. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /** Turns and paddles by the held keys, then moves; speed fades by friction. */
    @Override
    public void tick() {
        super.tick();
        if (inputLeft != inputRight) setYRot(getYRot() + (inputLeft ? -TURN_RATE : TURN_RATE));
        double thrust = inputUp ? FORWARD_THRUST : inputDown ? -BACKWARD_THRUST : 0.0;
        if (thrust != 0.0) {
            float rad = getYRot() * Mth.DEG_TO_RAD;
            setDeltaMovement(getDeltaMovement().add(-Mth.sin(rad) * thrust, 0.0, Mth.cos(rad) * thrust));
        }
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * FRICTION, onGround() ? 0.0 : motion.y, motion.z * FRICTION);
    }
}
