// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what the mod uses. Movement is
// simple: blocks with a collision shape are full cubes, a one-block step is climbed, and a falling
// entity lands on the top face of the first solid block.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Anything that lives in a level besides blocks: position, motion, riding, removal and saving. */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** Downward speed added each tick while falling. */
    protected static final double GRAVITY = 0.08;

    private final EntityType<?> type;
    private final Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    private AABB bb;
    private boolean onGround;
    private boolean noGravity;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    /** Values a client would be sent; subclasses define theirs in {@link #defineSynchedData}. */
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = type.getDimensions().makeBoundingBox(0.0, 0.0, 0.0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    /** Defines the synced values and their defaults; runs once, from the constructor. */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public EntityType<?> getType() { return type; }

    /** Session-unique numeric id. */
    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public RandomSource getRandom() { return random; }

    // ---- position and rotation -----------------------------------------------------------------

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public double getEyeY() { return y + type.getDimensions().eyeHeight(); }

    public float getBbWidth() { return type.getDimensions().width(); }

    public float getBbHeight() { return type.getDimensions().height(); }

    public AABB getBoundingBox() { return bb; }

    /** Moves the entity there, box included. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = type.getDimensions().makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    /** Places the entity and sets its rotation, previous rotation included. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    /** Moves the entity to a position in its own level. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() { return yRot; }

    /** The heading between the last tick's and this one's, {@code partialTick} of the way. */
    public float getYRot(float partialTick) {
        return yRotO + partialTick * Mth.wrapDegrees(yRot - yRotO);
    }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    /** Head yaw; a plain entity has no head apart from its body. */
    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float yHeadRot) {}

    public void setYBodyRot(float yBodyRot) {}

    /** The horizontal direction the entity faces. */
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    // ---- motion --------------------------------------------------------------------------------

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean onGround() { return onGround; }

    /** Adds this tick's fall speed unless the entity ignores gravity. */
    protected void applyGravity() {
        if (!noGravity) deltaMovement = deltaMovement.add(0.0, -GRAVITY, 0.0);
    }

    /**
     * Moves by {@code delta}. A solid block at the feet with room above is stepped onto; a higher
     * wall is walked through, since no path finder leads around it. A downward move stops on the
     * top face of the first solid block crossed.
     */
    public void move(MoverType moverType, Vec3 delta) {
        double nx = x + delta.x;
        double ny = y;
        double nz = z + delta.z;
        if (delta.x != 0.0 || delta.z != 0.0) {
            BlockPos feet = BlockPos.containing(nx, y, nz);
            if (isSolid(feet) && !isSolid(feet.above())) ny = feet.getY() + 1.0;
        }
        if (delta.y < 0.0) {
            double target = ny + delta.y;
            onGround = false;
            for (int by = (int) Math.ceil(ny) - 1; by >= Math.floor(target); by--) {
                if (isSolid(BlockPos.containing(nx, by, nz))) {
                    target = by + 1.0;
                    onGround = true;
                    break;
                }
            }
            ny = target;
        } else if (delta.y > 0.0) {
            ny += delta.y;
            onGround = false;
        }
        setPos(nx, ny, nz);
    }

    private boolean isSolid(BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Whether the feet are in water. */
    public boolean isInWater() {
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    /** Whether the eyes are in water. */
    public boolean isUnderWater() {
        return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(FluidTags.WATER);
    }

    public boolean isPushable() { return false; }

    public boolean isPushedByFluid() { return true; }

    /** Whether a player's click can target it; the host targets entities by id, so it is not asked. */
    public boolean isPickable() { return false; }

    /** How high a move may step up; the stand-in's move steps up one block whatever this says. */
    public float maxUpStep() { return 0.0F; }

    /** Whether a client moves this entity; on the stand-in the server always does. */
    public boolean isClientAuthoritative() { return false; }

    protected boolean isLocalClientAuthoritative() { return false; }

    // ---- life cycle ----------------------------------------------------------------------------

    /** One game tick; the level calls it on every live entity. */
    public void tick() {
        baseTick();
    }

    /** Counts the tick, remembers the rotation and keeps a passenger in its seat. */
    public void baseTick() {
        tickCount++;
        yRotO = yRot;
        xRotO = xRot;
        if (vehicle != null) {
            if (vehicle.isRemoved()) stopRiding();
            else vehicle.positionRider(this);
        }
    }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    /** Marks the entity removed; the level drops it on its next tick. Riders get off first. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        stopRiding();
        ejectPassengers();
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /** Takes damage; a plain entity ignores it. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /** Right-click by a player; a plain entity does nothing. */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    /** Sounds are inert on the stand-in. */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    /** Game events are inert on the stand-in. */
    public void gameEvent(Holder<GameEvent> event, Entity cause) {}

    /** Drops {@code stack} as an item entity at the entity's feet. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    // ---- names ---------------------------------------------------------------------------------

    private Component customName;

    /** The custom name when one is set, else the type's translated name. */
    public Component getName() { return customName != null ? customName : Component.translatable(type.getDescriptionId()); }

    /** Names the entity (a name tag, or a nameplate the mod sets); null clears it. Not saved by the stand-in. */
    public void setCustomName(Component name) { this.customName = name; }

    /** Shows the custom name above the entity at all times; rendering is inert on the stand-in. */
    public void setCustomNameVisible(boolean visible) {}

    /** The name as shown to players. */
    public Component getDisplayName() { return getName(); }

    // ---- riding --------------------------------------------------------------------------------

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    /** Gets on {@code vehicle}; without {@code force} the vehicle must have room. */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity old = vehicle;
        vehicle = null;
        old.removePassenger(this);
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    protected void addPassenger(Entity passenger) { passengers.add(passenger); }

    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }

    /** The riders in boarding order; the first one steers. */
    public List<Entity> getPassengers() { return Collections.unmodifiableList(passengers); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public void ejectPassengers() {
        for (Entity passenger : new ArrayList<>(passengers)) passenger.stopRiding();
    }

    /** The rider that steers this entity; none by default. */
    public LivingEntity getControllingPassenger() { return null; }

    /** Puts {@code passenger} in its seat. */
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        if (!hasPassenger(passenger)) return;
        Vec3 seat = getPassengerRidingPosition(passenger);
        moveFunction.accept(passenger, seat.x, seat.y, seat.z);
    }

    /** Where a passenger sits: above the entity by its ride height. */
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return new Vec3(x, y + rideHeight(type.getDimensions()), z);
    }

    protected double rideHeight(EntityDimensions dimensions) { return dimensions.height(); }

    /** Where a rider is put when it gets off: on top of the entity. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, bb.maxY, z);
    }

    // ---- saving --------------------------------------------------------------------------------

    /**
     * Stand-in helper for the world save (not a Minecraft name): the entity as a tag with its type
     * id, read back by {@link EntityType#loadFromTag}.
     */
    public CompoundTag saveAsTag() {
        TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        output.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        saveWithoutId(output);
        return output.buildResult();
    }

    /** Writes the UUID, position, rotation and the subclass's own data. */
    public void saveWithoutId(ValueOutput output) {
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(x, y, z));
        output.store("Rotation", Codec.DOUBLE.listOf(), List.of((double) yRot, (double) xRot));
        addAdditionalSaveData(output);
    }

    /** Reads what {@link #saveWithoutId} wrote; missing keys leave the entity as it is. */
    public void load(ValueInput input) {
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        input.read("Pos", Codec.DOUBLE.listOf()).filter(p -> p.size() == 3)
                .ifPresent(p -> setPos(p.get(0), p.get(1), p.get(2)));
        input.read("Rotation", Codec.DOUBLE.listOf()).filter(r -> r.size() == 2)
                .ifPresent(r -> snapTo(x, y, z, r.get(0).floatValue(), r.get(1).floatValue()));
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {}

    protected void readAdditionalSaveData(ValueInput input) {}

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        /** True when the entity is gone for good rather than unloaded. */
        public boolean shouldDestroy() { return destroy; }
    }

    /** Places a passenger at a seat position. */
    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
