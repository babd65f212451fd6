package com.soldelio.elves.vehicle;

import com.soldelio.elves.registry.ModItems;
import com.soldelio.elves.town.ItemDataFix;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A horse-drawn covered wagon for the land: place it on solid ground, right-click to take the
 * driver's bench (two more ride in the back), and it rolls the way the driver looks, W forward and
 * S back, at half speed through water. Sneak + right-click opens its {@value #CARGO_SIZE}-slot
 * cargo hold.
 *
 * <p>Movement is the wagon's own: it eases its speed toward the driver's input, falls under
 * gravity and moves itself each server tick.
 *
 * <p>Only a sustained axe attack by a player ({@link #CHOP_TICKS_REQUIRED} ticks of chopping)
 * dismantles it, dropping the wagon item and its cargo; all other damage is ignored.
 */
public class WagonEntity extends VehicleEntity implements Container {

    /** Slots in the cargo hold: 24 rows of nine. */
    public static final int CARGO_SIZE = 216;

    /** Ticks of continuous axe chopping needed to dismantle it. */
    private static final int CHOP_TICKS_REQUIRED = 40;
    /** A pause between chops longer than this starts the run again. */
    private static final int CHOP_GAP_TICKS = 20;
    /** Top speed (blocks/tick) while the driver holds W. */
    private static final double DRIVE_SPEED = 0.42;
    /** Top speed backing up while the driver holds S. */
    private static final double REVERSE_SPEED = 0.16;
    /** Share of the top speed the horse keeps while wading. */
    private static final double WATER_SPEED_FACTOR = 0.5;
    /** Turn rate (degrees/tick) when swinging to face the driver's look. */
    private static final float TURN_RATE = 10.0F;
    /** Fraction of (target speed - speed) closed per tick, so the horse pulls away and halts smoothly. */
    private static final double SPEED_RAMP = 0.2;
    /** Fall speed added per tick while nothing holds it up. */
    private static final double GRAVITY = 0.08;
    /** Below this speed an idle wagon stands still. */
    private static final double STOP_SPEED = 0.001;

    /** The hold's title, shown over the cargo screen. */
    private static final Component CARGO_TITLE = Component.translatable("container.jrhelves.wagon");

    /**
     * Seats as (right, up from the base, forward) along the wagon's heading. The first is the
     * driver's bench behind the horse; the other two ride in the back.
     */
    private static final Vec3[] SEATS = {
        new Vec3(0.0, 1.7, 0.8),      // driver's bench
        new Vec3(-0.7, 1.2, -1.2),    // back, left
        new Vec3(0.7, 1.2, -1.2)      // back, right
    };

    /** Server-side run of axe chops; resets if they stop for a moment. */
    private int chopStartTick = -1;
    private int lastChopTick = -100;

    /** Whether the wagon item has already been dropped, so it drops only once. */
    private boolean wagonItemDropped = false;

    /** Current signed speed along the heading (negative while backing up). */
    private double speed = 0.0;

    private final NonNullList<ItemStack> cargo = NonNullList.withSize(CARGO_SIZE, ItemStack.EMPTY);

    public WagonEntity(EntityType<? extends WagonEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDropItem() {
        return ModItems.WAGON;
    }

    // ---- the cargo hold ------------------------------------------------------------------------

    @Override
    public int getContainerSize() {
        return CARGO_SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : cargo) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return cargo.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return ContainerHelper.removeItem(cargo, slot, amount);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        cargo.set(slot, stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        cargo.clear();
    }

    /** The hold stays usable while the wagon exists. */
    @Override
    public boolean stillValid(Player player) {
        return !isRemoved();
    }

    // Every save stamps the item data version, so older cargo can be migrated on load.
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        ContainerHelper.saveAllItems(output, cargo);
        output.putInt(ItemDataFix.ENTITY_KEY, ItemDataFix.current());
    }

    // A save without the stamp counts as written at ItemDataFix.UNVERSIONED; reloadItems fixes the
    // cargo up from whichever version wrote it.
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        int writtenAt = input.getIntOr(ItemDataFix.ENTITY_KEY, ItemDataFix.UNVERSIONED);
        ItemDataFix.reloadItems(input, cargo, writtenAt);
    }

    // ---- riding --------------------------------------------------------------------------------

    @Override
    public boolean isClientAuthoritative() {
        return false;
    }

    @Override
    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** The horse steps up a full block. */
    @Override
    public float maxUpStep() {
        return 1.0F;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < SEATS.length;
    }

    @Override
    public Player getControllingPassenger() {
        // A non-player on the bench means nobody drives.
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        int idx = getPassengers().indexOf(passenger);
        // A passenger not found in the list falls back to the driver's bench.
        Vec3 seat = idx >= 0 && idx < SEATS.length ? SEATS[idx] : SEATS[0];
        return VehicleControl.forwardSeatPosition(this, seat.x, seat.y, seat.z);
    }

    /** Riders step off beside their seat: the driver and the left seat to the left, the right seat to the right. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
        Vec3 seat = SEATS[Math.max(0, getPassengers().indexOf(rider))];
        double side = (seat.x > 0.0 ? 1.0 : -1.0) * (getBbWidth() / 2.0 + 0.5);
        return VehicleControl.forwardSeatPosition(this, side, 0.0, seat.z);
    }

    /** Sneak + right-click opens the cargo hold; a plain right-click takes a free seat. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (player.isSecondaryUseActive()) {
            boolean opened = player.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, p) -> new WagonMenu(containerId, inventory, this), CARGO_TITLE)).isPresent();
            if (opened && this.level() instanceof ServerLevel) {
                this.gameEvent(GameEvent.CONTAINER_OPEN, player);
            }
            return opened ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    // ---- dismantling ---------------------------------------------------------------------------

    /** Only a sustained axe attack by a player dismantles it; everything else is ignored. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A wagon already removed takes no more hits, so a late chop cannot drop it twice.
        if (this.isRemoved() || !(source.getEntity() instanceof Player player) || !isAxe(player.getMainHandItem())) {
            return false;   // arrows, mobs and bare hands
        }
        int now = this.tickCount;
        // Chops at ticks 0, 20 and 40 dismantle it; a gap of more than 20 starts a new run.
        if (now - lastChopTick > CHOP_GAP_TICKS || chopStartTick < 0) {
            chopStartTick = now;
        }
        lastChopTick = now;
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.8f, 0.9f);
        if (now - chopStartTick >= CHOP_TICKS_REQUIRED) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.0f, 1.0f);
            discard();
        }
        return true;
    }

    private static boolean isAxe(ItemStack held) {
        return held.is(Items.IRON_AXE) || held.is(Items.DIAMOND_AXE) || held.is(Items.NETHERITE_AXE)
                || held.is(Items.STONE_AXE) || held.is(Items.WOODEN_AXE) || held.is(Items.GOLDEN_AXE);
    }

    /** On destruction, ejects the riders and drops the wagon item and the cargo once (server side only). */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Unloading does not destroy, so it drops nothing.
        if (reason.shouldDestroy() && !wagonItemDropped && this.level() instanceof ServerLevel server) {
            wagonItemDropped = true;
            ejectPassengers();
            spawnAtLocation(server, new ItemStack(getDropItem()));
            for (ItemStack stack : cargo) {
                spawnAtLocation(server, stack);
            }
            cargo.clear();
        }
        super.remove(reason);
    }

    // ---- driving -------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            driveOnLand();
            // Riders are placed again after the move, otherwise they would lag a tick behind.
            for (Entity passenger : getPassengers()) {
                positionRider(passenger);
            }
            if (tickCount - lastChopTick > CHOP_GAP_TICKS && chopStartTick >= 0) {
                chopStartTick = -1;   // chopping has stopped — reset the run
            }
        }
    }

    /**
     * Turn toward the driver's look, ease the speed toward what the driver asks for (none without
     * a driver), then move along the heading under gravity.
     */
    private void driveOnLand() {
        setXRot(0.0F);
        double target = 0.0;
        if (getControllingPassenger() instanceof ServerPlayer player) {
            VehicleControl.steerTowardLook(this, player.getYRot(), TURN_RATE);
            Input in = player.getLastClientInput();
            // Forward wins if both keys are held.
            target = in.forward() ? DRIVE_SPEED : (in.backward() ? -REVERSE_SPEED : 0.0);
        }
        if (isInWater()) {
            target *= WATER_SPEED_FACTOR;
        }
        speed += (target - speed) * SPEED_RAMP;
        if (target == 0.0 && Math.abs(speed) < STOP_SPEED) {
            speed = 0.0;
        }
        // Yaw 0 heads toward +Z, yaw 90 toward -X, as for the ship.
        float rad = this.getYRot() * Mth.DEG_TO_RAD;
        setDeltaMovement(-Mth.sin(rad) * speed, getDeltaMovement().y - GRAVITY, Mth.cos(rad) * speed);
        this.move(MoverType.SELF, this.getDeltaMovement());
        if (onGround()) {
            Vec3 dm = getDeltaMovement();
            setDeltaMovement(dm.x, 0.0, dm.z);
        }
    }
}
