// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what the mod uses. Health,
// attributes (from DefaultAttributes at construction), held items, sleeping, damage and death, and
// the fall that moves a living entity each tick.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** An entity with health, attributes and hands. */
public abstract class LivingEntity extends Entity {
    /** Ticks of protection after a hit; a second hit lands only in the second half. */
    private static final int INVULNERABLE_TICKS = 20;
    /** Ticks after which the last attacker is forgotten. */
    private static final int HURT_MEMORY_TICKS = 100;
    /** Share of damage each armour point absorbs, and the most armour can absorb. */
    private static final float ARMOR_PER_POINT = 0.04F;
    private static final float ARMOR_CAP = 0.8F;
    private static final double WATER_SINK = 0.02;
    private static final double MAX_FALL_SPEED = -3.0;
    /** Share of sideways motion (knock-back) kept from one tick to the next. */
    private static final double DRAG = 0.5;
    /** Height of a bed's top face above its block position. */
    private static final double BED_TOP = 0.5625;

    private final AttributeMap attributes;
    private float health;
    protected final EntityEquipment equipment = new EntityEquipment();
    private BlockPos sleepingPos;
    private float yHeadRot;
    private float yBodyRot;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private int invulnerableTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    /** Health, armour and speed: what every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.ARMOR)
                .add(Attributes.MOVEMENT_SPEED);
    }

    // ---- attributes and health -----------------------------------------------------------------

    /** The instance, or null when this entity lacks the attribute. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public float getHealth() { return health; }

    /** Sets health, clamped to 0..max. */
    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    /** Adds health up to the maximum; the dead are not healed. */
    public void heal(float amount) {
        if (health > 0.0F) setHealth(health + amount);
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    /**
     * Takes a hit: ignored during the first half of the protection after the last hit, reduced by
     * armour, remembered against the attacker, and fatal at zero health.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || invulnerableTime > INVULNERABLE_TICKS / 2) return false;
        if (isSleeping()) stopSleeping();
        invulnerableTime = INVULNERABLE_TICKS;
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        float absorbed = armor == null ? 0.0F : Math.min(ARMOR_CAP, (float) armor.getValue() * ARMOR_PER_POINT);
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        setHealth(health - amount * (1.0F - absorbed));
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Dies: the entity is removed as killed. */
    public void die(DamageSource source) {
        if (!isRemoved()) remove(RemovalReason.KILLED);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    /** The tick count at which the last attacker hit. */
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = tickCount;
    }

    /** Whether this entity may take {@code target} as a target. */
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }

    /** Whether others may take this entity as a target. */
    public boolean canBeSeenAsEnemy() { return isAlive(); }

    /** Arm swing animation: inert on the stand-in. */
    public void swing(InteractionHand hand) {}

    /** Attack swing animation: inert on the stand-in. */
    public void swingForAttack(InteractionHand hand) {}

    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    protected SoundEvent getDeathSound() { return null; }

    // ---- held and worn items -------------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.set(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotOf(hand)); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(slotOf(hand), stack); }

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public ItemStack getItemHeldByArm(HumanoidArm arm) {
        return arm == getMainArm() ? getMainHandItem() : getOffhandItem();
    }

    // ---- sleeping ------------------------------------------------------------------------------

    public boolean isSleeping() { return sleepingPos != null; }

    /** Lies down on the bed at {@code bed}; a sleeper does not move. */
    public void startSleeping(BlockPos bed) {
        stopRiding();
        sleepingPos = bed;
        setPos(bed.getX() + 0.5, bed.getY() + BED_TOP, bed.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Gets up and stands on the bed. */
    public void stopSleeping() {
        BlockPos bed = sleepingPos;
        if (bed == null) return;
        sleepingPos = null;
        setPos(bed.getX() + 0.5, bed.getY() + 1.0, bed.getZ() + 0.5);
    }

    // ---- rotation and riding -------------------------------------------------------------------

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public float getYBodyRot() { return yBodyRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    /** Gets off and is put where the vehicle lets riders off. */
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null) setPos(vehicle.getDismountLocationForPassenger(this));
    }

    // ---- ticking -------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (lastHurtByMob != null && tickCount - lastHurtByMobTimestamp > HURT_MEMORY_TICKS) lastHurtByMob = null;
        if (level() instanceof ServerLevel) serverAiStep();
        travel();
    }

    /** The server-side thinking of the entity; nothing for a plain living entity. */
    protected void serverAiStep() {}

    /** Falls, sinks slowly in water and lets knock-back fade; riders and sleepers stay put. */
    protected void travel() {
        if (isPassenger() || isSleeping()) return;
        Vec3 motion = getDeltaMovement();
        boolean inWater = isInWater();
        double fall = isNoGravity() ? 0.0 : inWater ? WATER_SINK : GRAVITY;
        double vy = Math.max(MAX_FALL_SPEED, motion.y - fall);
        move(MoverType.SELF, new Vec3(motion.x, vy, motion.z));
        setDeltaMovement(motion.x * DRAG, onGround() ? 0.0 : inWater ? vy * 0.8 : vy, motion.z * DRAG);
    }

    // ---- saving --------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putDouble("Health", health);
        if (!equipment.isEmpty()) output.store("equipment", EntityEquipment.CODEC, equipment);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setHealth((float) input.getDoubleOr("Health", getMaxHealth()));
        input.read("equipment", EntityEquipment.CODEC).ifPresent(equipment::setAll);
    }
}
