package com.soldelio.elves.vehicle;

import com.soldelio.elves.registry.ModItems;
import com.soldelio.elves.town.ItemDataFix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractChestBoat;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A deep-water sailing ship: place it on water at least {@link #MIN_SAIL_DEPTH} blocks deep and it
 * stays afloat, sailing in the direction the captain looks. It will NOT enter water shallower than
 * that (it treats it as shore — detection looks ahead, so it stops short of the shore rather than
 * needing to hit it). Right-click to board, and sneak + right-click to open its big cargo chest
 * (54 slots).
 *
 * <p>Movement is kinematic: it sets its own velocity from the captain's input and positions itself
 * at the water surface each server tick.
 *
 * <p>Only a sustained axe attack ({@link #CHOP_TICKS_REQUIRED} ticks of chopping) breaks it; all
 * other damage is ignored. When it is destroyed it drops the ship item.
 */
public class ShipEntity extends AbstractChestBoat {

    /** Ticks of continuous axe chopping needed to break her. */
    private static final int CHOP_TICKS_REQUIRED = 100;
    /** Turn rate (degrees/tick) when swinging to face the captain's look. */
    private static final float SHIP_TURN_RATE = 4.5f;
    /** Thrust applied along her yaw each tick while the captain holds W. */
    private static final double SAIL_THRUST = 0.08;
    /** Thrust applied when the captain presses S (back up at half speed). */
    private static final double REVERSE_THRUST = 0.04;
    /**
     * Minimum water depth (blocks) required to sail: she will not enter a patch of water shallower
     * than this, treating it as shore. This gates both what water she floats on and when the water
     * ahead of her is considered shore.
     */
    private static final int MIN_SAIL_DEPTH = 2;
    /**
     * How far ahead (blocks) of her centre she looks for shallow water before moving. She's a long
     * boat, so this needs to be long enough that her bow stops before the shore.
     */
    private static final double SHORE_LOOKAHEAD = 7.0;

    /** How high her deck sits above the water surface while afloat. */
    private static final double DECK_ABOVE_WATER = 1.0;
    /** Fraction of (target-y - current-y) closed per tick (smooth bob, never a snap). */
    private static final double FLOAT_EASE = 0.2;
    /** Hard per-tick cap on that bob movement. */
    private static final double MAX_FLOAT_STEP = 0.5;

    /**
     * Seat offsets in the hull's local frame; the horizontal part is rotated with the hull so the
     * crew turns with the ship. The first seat is the captain's.
     */
    private static final Vec3[] SEATS = {
        new Vec3(0.0, 1.0, 0.0),      // captain — centred on the helm
        new Vec3(0.0, 0.1, 1.5),      // forward bench
        new Vec3(-1.5, 0.1, -0.4),    // side bench
        new Vec3(1.5, 0.1, -0.4),     // other side bench
        new Vec3(0.0, 0.1, -2.6)      // stern
    };

    /** Server-side run of axe chops; resets if they stop for a moment. */
    private int chopStartTick = -1;
    private int lastChopTick = -100;

    /** Whether the ship item has already been dropped, so it drops only once. */
    private boolean shipItemDropped = false;

    /** Contents of her six-row (54-slot) cargo hold. */
    private static final int CARGO_SIZE = 54;
    private final NonNullList<ItemStack> cargo = NonNullList.withSize(CARGO_SIZE, ItemStack.EMPTY);

    public ShipEntity(EntityType<? extends ShipEntity> type, Level level) {
        super(type, level, () -> ModItems.SHIP);
    }

    @Override
    public int getContainerSize() {
        return CARGO_SIZE;
    }

    @Override
    public NonNullList<ItemStack> getItemStacks() {
        return cargo;
    }

    @Override
    public void clearItemStacks() {
        cargo.clear();
    }

    // Stamp the item data version so older cargo can be migrated on load.
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Every save records the current version, so later loads can compare against it.
        output.putInt("JrhDataVersion", ItemDataFix.current());
    }

    // Cargo written under an older item data version is reloaded through ItemDataFix.
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without the tag is treated as written at this fixed version, so needsFix decides
        // whether it is migrated.
        int writtenAt = input.getIntOr("JrhDataVersion", ItemDataFix.UNVERSIONED);
        if (ItemDataFix.needsFix(writtenAt)) {
            ItemDataFix.reloadItems(input, cargo, writtenAt);
        }
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Six rows of nine -> the generic 54-slot chest screen; `this` is the Container.
        return ChestMenu.sixRows(containerId, playerInventory, this);
    }

    @Override
    public boolean isClientAuthoritative() {
        return false;
    }

    @Override
    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    @Override
    protected int getMaxPassengers() {
        return SEATS.length;
    }

    /** She sits on top of the water, never below it. */
    @Override
    public boolean isUnderWater() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    /**
     * Positions the passenger on its seat while keeping the passenger's own yaw and head rotation,
     * which vanilla's positioning would otherwise change.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        // Yaw is captured before super so it can be restored after the move.
        float yRot = passenger.getYRot();
        float yRotO = passenger.yRotO;
        float yHeadRot = passenger.getYHeadRot();
        super.positionRider(passenger, moveFunction);
        passenger.setYRot(yRot);
        passenger.yRotO = yRotO;
        passenger.setYHeadRot(yHeadRot);
    }

    @Override
    public Player getControllingPassenger() {
        Entity first = getFirstPassenger();
        // A non-player in the first seat means nobody steers, though shore detection and floating
        // still run.
        return first instanceof Player p ? p : null;
    }

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        int idx = getPassengers().indexOf(passenger);
        // A passenger not found in the list, or one beyond the seat count, falls back to the
        // captain's seat.
        Vec3 seat = (idx >= 0 && idx < SEATS.length) ? SEATS[idx] : SEATS[0];
        return VehicleControl.seatPosition(this, seat);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
        // indexOf returns -1 for an entity that is not riding; max() treats it as seat 0.
        int idx = Math.max(0, getPassengers().indexOf(rider));
        // Even indices step off on one side and odd indices on the other. Seats 0 to 2 land ahead
        // of the hull, and later seats land 2.5 blocks behind it.
        double side = (idx % 2 == 0) ? 2.0 : -2.0;
        double fore = (idx <= 2) ? 1.0 : -2.5;
        Vec3 offset = new Vec3(side, 0.0, fore).yRot(-getYRot() * Mth.DEG_TO_RAD);
        return new Vec3(getX() + offset.x, getY() + getBbHeight() + 0.1, getZ() + offset.z);
    }

    /**
     * Sneak + right-click opens her cargo hold; a plain right-click is handled by the boat's own
     * interaction (boarding).
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (player.isSecondaryUseActive()) {
            InteractionResult chestResult = this.interactWithContainerVehicle(player);
            // The container-open game event is emitted only on the server, and only when the chest
            // actually opened.
            if (chestResult.consumesAction() && this.level() instanceof ServerLevel) {
                this.gameEvent(GameEvent.CONTAINER_OPEN, player);
            }
            return chestResult;
        }
        return super.interact(player, hand, location);
    }

    /** Riders attach at one third of her height. */
    @Override
    protected double rideHeight(EntityDimensions dimensions) {
        return dimensions.height() / 3.0;
    }

    /** Only a sustained axe attack by a player breaks her — everything else is ignored. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A ship already removed takes no more hits, so a late chop cannot break her twice.
        if (this.isRemoved()) {
            return false;
        }
        if (source.getEntity() instanceof Player player) {
            ItemStack held = player.getMainHandItem();
            if (held.is(Items.IRON_AXE) || held.is(Items.DIAMOND_AXE) || held.is(Items.NETHERITE_AXE)
                    || held.is(Items.STONE_AXE) || held.is(Items.WOODEN_AXE) || held.is(Items.GOLDEN_AXE)) {
                int now = this.tickCount;
                // A gap of more than 20 ticks starts a new run. Breaking needs chops spanning 100
                // ticks with no gap over 20, for example hits at ticks 0, 20, 40, 60, 80 and 100.
                if (now - lastChopTick > 20 || chopStartTick < 0) {
                    chopStartTick = now;
                }
                lastChopTick = now;
                level.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.8f, 0.9f);
                if (now - chopStartTick >= CHOP_TICKS_REQUIRED) {
                    breakShip(level);
                }
                // Axe hits report success even before she breaks, so each chop registers as a hit;
                // all other damage returns false and changes nothing.
                return true;
            }
        }
        return false;   // everything non-axe (arrows included) is ignored
    }

    @Override
    public void tick() {
        // Snapshot Y before super.tick() so kinematicFloat eases from where she started this tick.
        double preY = this.getY();
        if (!level().isClientSide()) {
            // Sail with NO gravity: kinematicFloat sets Y directly from the water surface.
            setNoGravity(true);
            setXRot(0.0f);
            this.xRotO = 0.0f;

            LivingEntity driver = getControllingPassenger();
            if (driver instanceof ServerPlayer player) {
                // Turn toward the captain's look, gated by her turn rate.
                VehicleControl.steerTowardLook(this, player.getYRot(), SHIP_TURN_RATE);
                // Sail on W, back on S.
                Input in = player.getLastClientInput();
                // Forward wins if both keys are held. Thrust is added to the existing velocity
                // each tick rather than replacing it.
                double thrust = in.forward() ? SAIL_THRUST
                        : (in.backward() ? -REVERSE_THRUST : 0.0);
                if (thrust != 0.0) {
                    // Yaw 0 gives (-sin 0, cos 0) = (0, 1), so W pushes her toward +Z; at yaw 90
                    // it pushes toward -X.
                    float rad = this.getYRot() * Mth.DEG_TO_RAD;
                    setDeltaMovement(getDeltaMovement().add(-Mth.sin(rad) * thrust, 0.0, Mth.cos(rad) * thrust));
                }
            }

            // Shore detection (whenever she has speed, not just while a captain steers): look
            // ahead of the hull along her travel direction; if the water there is shallower than
            // MIN_SAIL_DEPTH, cancel her horizontal movement so she stops short of the bank.
            Vec3 dm = getDeltaMovement();
            double hSpeed = Math.sqrt(dm.x * dm.x + dm.z * dm.z);
            if (hSpeed > 0.0001) {
                // The unit travel direction is scaled to SHORE_LOOKAHEAD: velocity (0.06, 0, 0.08)
                // has speed 0.1, so she probes 4.2 blocks along X and 5.6 along Z.
                double aheadX = getX() + (dm.x / hSpeed) * SHORE_LOOKAHEAD;
                double aheadZ = getZ() + (dm.z / hSpeed) * SHORE_LOOKAHEAD;
                // A column with no water found scores depth 0 and also counts as shore. Only
                // horizontal motion is cancelled; the vertical part is left for kinematicFloat.
                if (waterDepth(Mth.floor(aheadX), Mth.floor(aheadZ)) < MIN_SAIL_DEPTH) {
                    setDeltaMovement(0.0, dm.y, 0.0);
                }
            }
            // Clear the vanilla boat paddle input; thrust is applied above instead.
            setInput(false, false, false, false);
        }

        super.tick();

        if (!level().isClientSide()) {
            // Runs after super.tick() so the horizontal move from this tick is kept and only Y is
            // overridden.
            kinematicFloat(preY);
            // Re-position every rider onto the (possibly bobbed) hull.
            for (Entity passenger : getPassengers()) {
                // Riders are placed again after the Y change, otherwise they would lag one bob
                // step behind the hull.
                positionRider(passenger);
            }
            // More than 20 ticks without a chop ends the run, so the next axe hit starts counting
            // from zero.
            if (tickCount - lastChopTick > 20 && chopStartTick >= 0) {
                chopStartTick = -1;   // chopping has stopped — reset the run
            }
        }
    }

    /**
     * Ease her toward deck height over water deep enough to sail, or onto solid ground otherwise,
     * by setting Y directly (capped per tick) and clearing any vertical delta-movement. Only the
     * local column depth counts: a patch shallower than {@link #MIN_SAIL_DEPTH} is treated as
     * beach.
     */
    private void kinematicFloat(double preY) {
        int x = Mth.floor(getX());
        int z = Mth.floor(getZ());
        double surface = waterSurfaceY(x, z);
        double targetY;
        if (!Double.isNaN(surface) && waterDepth(x, z) >= MIN_SAIL_DEPTH) {
            // DEEP water: the deck sits DECK_ABOVE_WATER above the surface.
            targetY = surface + DECK_ABOVE_WATER - getBbHeight();
        } else {
            // SHALLOW / missing water: settle onto the ground under her. If no solid ground is
            // found nearby, hold her current height.
            double ground = solidGroundY();
            // With no water deep enough and no ground within reach, the target equals preY, so she
            // stays at the same height.
            targetY = Double.isNaN(ground) ? preY : ground;
        }

        // Closes a fifth of the gap each tick but never more than half a block: a gap of 1.0 moves
        // 0.2, and a gap of 5.0 is capped at 0.5.
        double newY = preY + Mth.clamp((targetY - preY) * FLOAT_EASE, -MAX_FLOAT_STEP, MAX_FLOAT_STEP);
        setPos(getX(), newY, getZ());
        // No vertical delta-movement — Y is set directly above.
        Vec3 dm = getDeltaMovement();
        if (dm.y != 0.0) {
            setDeltaMovement(dm.x, 0.0, dm.z);
        }
    }

    /**
     * The top face of the highest water block at ({@code x}, {@code z}), searching down from just
     * above her over a limited range. {@link Double#NaN} if no water is found there.
     */
    private double waterSurfaceY(int x, int z) {
        Level level = this.level();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan starts two blocks above the top of her box and checks 41 levels down to top -
        // 40; water outside that window is not seen.
        int top = Mth.ceil(this.getY() + this.getBbHeight()) + 2;
        int bottom = top - 40;
        for (int y = top; y >= bottom; y--) {
            cursor.set(x, y, z);
            if (level.getFluidState(cursor).is(FluidTags.WATER)) {
                return y + 1.0;     // the water block's top face
            }
        }
        return Double.NaN;
    }

    /**
     * How many contiguous water blocks make up the first water section found scanning down from
     * near the ship at ({@code x}, {@code z}) — its depth. The scan stops at the first non-water
     * block below that section.
     */
    private int waterDepth(int x, int z) {
        Level level = this.level();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int top = Mth.ceil(this.getY() + this.getBbHeight()) + 2;
        int bottom = top - 40;
        int depth = 0;
        boolean inWater = false;
        // Only the first contiguous run of water counts, so a deeper pocket lower down, beneath a
        // solid layer, does not add to the depth.
        for (int y = top; y >= bottom; y--) {
            cursor.set(x, y, z);
            if (level.getFluidState(cursor).is(FluidTags.WATER)) {
                inWater = true;
                depth++;
            } else if (inWater) {
                return depth;       // water ends below the surface → this is the water column
            }
        }
        // Reached when there is no water at all (0), or when the water runs past the bottom of the
        // scan, in which case the depth is capped at 41.
        return depth;
    }

    /**
     * The {@code y} just above the SOLID ground under her — where the hull should settle on land —
     * searching down from the ship's height for the first block with an actual collision shape (so
     * foliage / flowers don't count as ground). {@link Double#NaN} if nothing solid is found near
     * her level.
     */
    private double solidGroundY() {
        Level level = this.level();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int x = Mth.floor(this.getX());
        int z = Mth.floor(this.getZ());
        int from = Mth.floor(this.getY()) + 1;   // a block above so a step up is still found
        int to = from - 12;                      // never latch onto ground far below her
        // Checks 13 levels, from one block above her base down to 11 below it; ground further down
        // yields NaN.
        for (int y = from; y >= to; y--) {
            cursor.set(x, y, z);
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                return y + 1.0;                  // stand with the hull's base on the block's top face
            }
        }
        return Double.NaN;
    }

    /** The hull breaks: play the sound and discard her; {@link #remove} drops the ship item. */
    private void breakShip(ServerLevel level) {
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.0f, 1.0f);
        discard();
    }

    /** On destruction, ejects passengers and drops the ship item once (server side only). */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // shipItemDropped and shouldDestroy() keep repeated removals and non-destroying removals,
        // such as unloading, from dropping a second item or any item at all.
        if (reason.shouldDestroy() && !shipItemDropped && this.level() instanceof ServerLevel server) {
            shipItemDropped = true;
            ejectPassengers();
            spawnAtLocation(server, new ItemStack(getDropItem()));
        }
        super.remove(reason);
    }
}
