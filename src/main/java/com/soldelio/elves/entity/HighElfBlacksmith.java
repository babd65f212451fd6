package com.soldelio.elves.entity;

import com.soldelio.elves.economy.ArchitectConfirm;
import com.soldelio.elves.economy.ColonyCost;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.economy.ElvenDeedCatalogBook;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.economy.VehicleCatalog;
import com.soldelio.elves.entity.goal.CommonerStrollGoal;
import com.soldelio.elves.entity.goal.GoToBedGoal;
import com.soldelio.elves.entity.goal.GreetPlayerGoal;
import com.soldelio.elves.entity.goal.IdleElfGoal;
import com.soldelio.elves.entity.goal.PerformGoal;
import com.soldelio.elves.entity.goal.SeekJobGoal;
import com.soldelio.elves.entity.goal.SleepGoal;
import com.soldelio.elves.entity.goal.VisitAnchorGoal;
import com.soldelio.elves.entity.goal.WorkAtForgeGoal;
import com.soldelio.elves.structure.ProfessionShops;
import com.soldelio.elves.theater.PlayPose;
import com.soldelio.elves.town.ColonyExpedition;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.ExpeditionState;
import com.soldelio.elves.town.FixtureTrades;
import com.soldelio.elves.town.ItemDataFix;
import com.soldelio.elves.town.TownCompletion;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.Activity;
import com.soldelio.elves.town.schedule.ScheduleTemplates;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerTrades;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A high elf: a villager-like trader bound to his ledger row ({@link ElfRecord}) in the level's
 * {@link TownRegistry}. The row holds who he is, where he works and sleeps, and his trades; the
 * {@link com.soldelio.elves.schedule.ElfScheduler} plans the row and hands the plan to this entity,
 * whose goals carry it out while his activation is on.
 *
 * <p>A trade profession trades like the vanilla villager it maps to
 * ({@link ElfProfession#vanillaKey()}), with its offers, level and xp kept on the row. The
 * renderer reads the synced profession, colonist skin, greet bow, work lean and combat stance.
 */
public class HighElfBlacksmith extends AbstractVillager {

    /** Entity-data key of the bound row's elf id. */
    private static final String ELF_ID_KEY = "ElfId";
    /** Entity-data key that spawn eggs write: the profession's enum name. */
    private static final String EGG_PROFESSION_KEY = "EggProfession";
    /** Entity-data key of a cosmetic colonist's end (game time). */
    private static final String COLONIST_KEY = "ColonistUntil";
    /** Ticks of distress after a hurt (day clock), enough to abort a play on stage. */
    private static final long DISTRESS_TICKS = 100L;
    /** A fixture more than 2 blocks from his post is put back (squared). */
    private static final double TETHER_SQR = 2.0 * 2.0;
    /** On activation, an elf within 4 blocks of where his row says he is stays put (squared). */
    private static final double RECONCILE_TOLERANCE_SQR = 4.0 * 4.0;
    /** On activation, no elf is placed while a player within this many blocks could see the jump. */
    private static final double OBSERVED_RADIUS = 24.0;

    private static final EntityDataAccessor<Integer> DATA_PROFESSION =
            SynchedEntityData.defineId(HighElfBlacksmith.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_COLONIST =
            SynchedEntityData.defineId(HighElfBlacksmith.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_BOW_TICKS =
            SynchedEntityData.defineId(HighElfBlacksmith.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_WORKING =
            SynchedEntityData.defineId(HighElfBlacksmith.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ENGAGED =
            SynchedEntityData.defineId(HighElfBlacksmith.class, EntityDataSerializers.BOOLEAN);

    /** The bound row's id; kept through unloads so the next load rebinds to the same row. */
    private UUID elfId;
    /** The bound row and its registry; the row is null while unbound. */
    private ElfRecord record;
    private TownRegistry registry;

    /** A fixture's place in what it sells: the Architect's deeds, the Expedition Master's vehicles. */
    private int catalogIndex;
    /** A fixture's armed sale, waiting for the confirming second click. */
    private final ArchitectConfirm confirm = new ArchitectConfirm();

    /** The plan the scheduler set; both null when released. */
    private Activity scheduledActivity;
    private BlockPos scheduledAnchor;
    private PlayPose performPose;
    private BlockPos performLookTarget;
    private Activity reactiveActivity;
    private boolean activationActive;

    /** Game time at which a cosmetic colonist leaves; -1 for every other elf. */
    private long colonistUntil = -1L;

    /** The 0..1 envelopes of the work lean and the combat stance, this tick and the last. */
    private float workLean;
    private float workLeanO;
    private float stance;
    private float stanceO;

    public HighElfBlacksmith(EntityType<? extends HighElfBlacksmith> type, Level level) {
        super(type, level);
        // Elves walk through wooden doors: open them, and path through closed or open ones for free.
        this.getNavigation().setCanOpenDoors(true);
        this.getNavigation().getNodeEvaluator().setCanPassDoors(true);
        this.setPathfindingMalus(PathType.DOOR_WOOD_CLOSED, 0.0F);
        this.setPathfindingMalus(PathType.DOOR_OPEN, 0.0F);
    }

    /** Villager health and pace; a follow range of 128 lets residents path across their town. */
    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.5D)
                .add(Attributes.FOLLOW_RANGE, 128.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An elf with no egg profession and no row is a weaponsmith.
        builder.define(DATA_PROFESSION, ElfProfession.WEAPONSMITH.ordinal());
        builder.define(DATA_COLONIST, false);
        builder.define(DATA_BOW_TICKS, 0);
        builder.define(DATA_WORKING, false);
        builder.define(DATA_ENGAGED, false);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new PanicGoal(this, 1.0D));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        goalSelector.addGoal(2, new SleepGoal(this));
        goalSelector.addGoal(3, new PerformGoal(this, 0.6D));
        goalSelector.addGoal(3, new VisitAnchorGoal(this, 0.6D));
        // A visit the scheduler plans over the elf's state (a departure to watch) takes him from
        // his work or his walk home.
        goalSelector.addGoal(4, new GoToBedGoal(this, 0.6D));
        goalSelector.addGoal(4, new WorkAtForgeGoal(this, 0.6D));
        goalSelector.addGoal(4, new SeekJobGoal(this));
        // The greeting claims only LOOK and ranks below sleep, the show and the visits, which hold
        // LOOK too: it never ends them. The work holds only MOVE, so the greeting runs beside it.
        goalSelector.addGoal(5, new GreetPlayerGoal(this));
        goalSelector.addGoal(5, new IdleElfGoal(this, 0.5D));
        goalSelector.addGoal(6, new CommonerStrollGoal(this, 0.5D));
    }

    // ---- The ledger binding ----------------------------------------------------------------

    /**
     * Binds this elf to a row just put in {@code registry} (the deed path, before the elf is
     * added to the level). A townless row joins the town near its seat, as on load.
     */
    public void bindToRecord(ElfRecord record, TownRegistry registry) {
        this.registry = registry;
        if (repairBoundRecord(record)) registry.setDirty();
        if (joinNearTown(record)) registry.setDirty();
        attach(record);
    }

    /**
     * The load path: rebinds to the row saved under this elf's id, or puts a minimal row for an
     * elf that has none (a spawn egg's, or one whose row is gone).
     */
    private void bindFromLedger(ServerLevel level) {
        this.registry = TownRegistry.get(level);
        ElfRecord found = this.elfId != null ? this.registry.byId(this.elfId) : null;
        if (found != null) {
            if (repairBoundRecord(found)) this.registry.setDirty();
        } else {
            found = minimalRecord();
            this.registry.put(found);
        }
        if (joinNearTown(found)) this.registry.setDirty();
        // Trades an older save kept on the entity move onto a row that has none.
        if (found.offers() == null && this.offers != null) {
            found.setOffers(this.offers);
            this.registry.setDirty();
        }
        attach(found);
    }

    /** A townless row joins the town whose centre lies near its seat; true if it joined. */
    private boolean joinNearTown(ElfRecord row) {
        if (row.townId() != null) return false;
        BlockPos seat = (row.homeAnchor() != null ? row.homeAnchor() : this.blockPosition());
        TownRecord near = this.registry.townNear(seat);
        if (near == null) return false;
        row.setTownId(near.townId());
        return true;
    }

    private void attach(ElfRecord record) {
        this.record = record;
        this.elfId = record.elfId();
        record.setBoundEntity(this);
        // The row's profession wins over the egg's once the elf is bound.
        this.entityData.set(DATA_PROFESSION, record.profession().ordinal());
    }

    /** A new row for an elf with none: the egg's profession, idle, at home where he stands. */
    protected ElfRecord minimalRecord() {
        UUID id = this.elfId != null ? this.elfId : this.getUUID();
        BlockPos here = this.blockPosition();
        return new ElfRecord(id, null, here, null, null,
                ElfRole.SMITH, this.getProfession(), ElfState.IDLE, 1, 0, null, here);
    }

    /** Mends a row about to be bound; true if it changed anything. Trade rows are taken as they are. */
    protected boolean repairBoundRecord(ElfRecord record) {
        return false;
    }

    /** Unbinds on unload; the row stays in the ledger for the next load. */
    public void detach() {
        if (this.record != null && this.record.boundEntity() == this) this.record.setBoundEntity(null);
        this.record = null;
    }

    /** The bound row, or null while unbound. */
    public ElfRecord diagRecord() {
        return this.record;
    }

    /** The bound row's elf id, or null while unbound. */
    public UUID diagElfId() {
        return this.record != null ? this.record.elfId() : null;
    }

    @Override
    public void remove(RemovalReason reason) {
        // A death retires the row; an unload or a discard leaves it. No blocks are touched.
        if (reason == RemovalReason.KILLED && this.record != null && this.registry != null) {
            this.registry.remove(this.record.elfId());
        }
        super.remove(reason);
    }

    // ---- What the row says -----------------------------------------------------------------

    /** The row's state; an unbound elf idles. */
    public ElfState getElfState() {
        return this.record != null ? this.record.currentState() : ElfState.IDLE;
    }

    /** The row's home (a guard's rally point), or null. */
    public BlockPos getHomeAnchor() {
        return this.record != null ? this.record.homeAnchor() : null;
    }

    /** The row's job site; null while unemployed or unbound. */
    public BlockPos getJobSite() {
        return this.record != null ? this.record.jobSite() : null;
    }

    /** The row's bed, or null. */
    public BlockPos getBedAnchor() {
        return this.record != null ? this.record.bedAnchor() : null;
    }

    /** Takes up a job site and a bed that were just claimed, with the day of the profession. */
    public void employAt(BlockPos jobSite, BlockPos bed) {
        if (this.record == null) return;
        this.record.setJobSite(jobSite);
        this.record.setBedAnchor(bed);
        // The day a deed gives a resident of this profession: its shop's, the librarian's, else the smith's.
        ProfessionShops.Spec shop = ProfessionShops.byProfession(this.record.profession());
        this.record.setScheduleTemplateId(shop != null ? "high_elf_" + shop.id()
                : this.record.profession() == ElfProfession.LIBRARIAN ? "high_elf_librarian" : ScheduleTemplates.DEFAULT_ID);
        this.registry.setDirty();
    }

    // ---- The plan the scheduler sets -------------------------------------------------------

    /** Sets the planned activity and its anchor; {@code (null, null)} releases the elf. */
    public void setScheduledPlan(Activity activity, BlockPos anchor) {
        // Fixtures hold their post: no plan reaches them, whoever hands it out.
        if (this.getProfession().fixture()) {
            this.scheduledActivity = null;
            this.scheduledAnchor = null;
            return;
        }
        this.scheduledActivity = activity;
        this.scheduledAnchor = anchor;
    }

    /** The planned activity, or null while released. */
    public Activity getScheduledActivity() {
        return this.scheduledActivity;
    }

    /** Where the planned activity takes place, or null. */
    public BlockPos getScheduledAnchor() {
        return this.scheduledAnchor;
    }

    /** Sets the pose and the look target on stage or in the audience; either may be null. */
    public void setPerformCue(PlayPose pose, BlockPos lookTarget) {
        this.performPose = pose;
        this.performLookTarget = lookTarget;
    }

    /** The pose on stage, or null. */
    public PlayPose getPerformPose() {
        return this.performPose;
    }

    /** What to look at on stage or in the audience, or null. */
    public BlockPos getPerformLookTarget() {
        return this.performLookTarget;
    }

    /** The reactive overlay over the plan (a greeting), or null. */
    public void setReactiveActivity(Activity activity) {
        this.reactiveActivity = activity;
    }

    /** The reactive overlay, or null. */
    public Activity getReactiveActivity() {
        return this.reactiveActivity;
    }

    /** Whether the scheduler lets this elf's goals drive it. */
    public boolean isActivationActive() {
        return this.activationActive;
    }

    /** Turns this elf's goals on or off; the scheduler decides. */
    public void setActivationActive(boolean active) {
        this.activationActive = active;
    }

    /**
     * On activation: an elf far from where his row says he is gets placed there, unless a
     * player is near enough to see it or the spot is not loaded; otherwise his goals walk him.
     */
    public void reconcileNow(ServerLevel level) {
        BlockPos target = this.record != null ? this.record.lastKnownPos() : null;
        if (target == null || this.blockPosition().distSqr(target) <= RECONCILE_TOLERANCE_SQR) return;
        if (level.getNearestPlayer(this, OBSERVED_RADIUS) != null || !level.isLoaded(target)) return;
        this.getNavigation().stop();
        this.snapTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, this.getYRot(), this.getXRot());
    }

    // ---- Synced looks ----------------------------------------------------------------------

    /** The synced profession: the row's once bound, else the egg's. */
    public ElfProfession getProfession() {
        return ElfProfession.values()[this.entityData.get(DATA_PROFESSION)];
    }

    /** Whether the elf wears the colonist skin (a cosmetic colonist). */
    public boolean hasColonistSkin() {
        return this.entityData.get(DATA_COLONIST);
    }

    /**
     * Makes this elf a cosmetic colonist of a departing band: colonist skin, no ledger row, and
     * gone at {@code untilGameTime}.
     */
    public void markCosmeticColonist(long untilGameTime) {
        this.colonistUntil = untilGameTime;
        this.entityData.set(DATA_COLONIST, true);
        // No scheduler drives a colonist, so its goals run on whatever the expedition sets.
        this.activationActive = true;
    }

    /** Starts the greeting bow unless one is already under way. */
    public void startGreetBow() {
        if (getBowTicksRemaining() <= 0) this.entityData.set(DATA_BOW_TICKS, GreetBow.TOTAL_TICKS);
    }

    /** Ends the greeting bow at once. */
    public void cancelGreetBow() {
        this.entityData.set(DATA_BOW_TICKS, 0);
    }

    /** Ticks left of the greeting bow, counting down from {@link GreetBow#TOTAL_TICKS}; 0 when upright. */
    public int getBowTicksRemaining() {
        return this.entityData.get(DATA_BOW_TICKS);
    }

    /** Whether the elf stands at his work; the lean eases in and out from it. */
    public void setWorking(boolean working) {
        this.entityData.set(DATA_WORKING, working);
    }

    /** Whether the elf is engaged in a fight; the stance eases in and out from it. */
    protected void setCombatStance(boolean engaged) {
        this.entityData.set(DATA_ENGAGED, engaged);
    }

    /** The work lean's 0..1 envelope between the last tick and this one. */
    public float workLeanAmount(float partialTick) {
        return this.workLeanO + (this.workLean - this.workLeanO) * partialTick;
    }

    /** The combat stance's 0..1 envelope between the last tick and this one. */
    public float combatStanceAmount(float partialTick) {
        return this.stanceO + (this.stance - this.stanceO) * partialTick;
    }

    @Override
    public void tick() {
        super.tick();
        // Both sides step the envelopes from the synced flags, so the client eases smoothly.
        this.workLeanO = this.workLean;
        this.workLean = ease(this.workLean, this.entityData.get(DATA_WORKING),
                ForgeLean.ENVELOPE_IN_TICKS, ForgeLean.ENVELOPE_OUT_TICKS);
        this.stanceO = this.stance;
        this.stance = ease(this.stance, this.entityData.get(DATA_ENGAGED),
                GuardStance.EASE_IN_TICKS, GuardStance.EASE_OUT_TICKS);
    }

    private static float ease(float amount, boolean on, int inTicks, int outTicks) {
        return on ? Math.min(1f, amount + 1f / inTicks) : Math.max(0f, amount - 1f / outTicks);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        int bow = getBowTicksRemaining();
        if (bow > 0) this.entityData.set(DATA_BOW_TICKS, bow - 1);
        if (this.colonistUntil >= 0L) {
            // A cosmetic colonist never joins the ledger and leaves when the spectacle ends.
            if (level.getGameTime() >= this.colonistUntil) this.discard();
            return;
        }
        if (this.record == null) bindFromLedger(level);
        // Fixtures keep to their post: checked every 2 s, put back when more than 2 blocks off.
        if (this.record.profession().fixture() && this.tickCount % 40 == 0) {
            BlockPos post = this.record.homeAnchor();
            if (post != null && this.blockPosition().distSqr(post) > TETHER_SQR) {
                this.getNavigation().stop();
                this.snapTo(post.getX() + 0.5, post.getY(), post.getZ() + 0.5, this.getYRot(), this.getXRot());
            }
            // The nameplate follows the catalog and the vault, so READY shows within 2 s.
            refreshNameplate(level);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // A hurt elf is distressed for a while, which takes him out of a play on stage.
        if (hurt && this.record != null) {
            this.record.setDistressedUntil(level.getOverworldClockTime() + DISTRESS_TICKS);
        }
        return hurt;
    }

    // ---- Trading ---------------------------------------------------------------------------

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ElfProfession profession = this.getProfession();
        if (profession.fixture()) {
            return fixtureInteract(player, hand, profession);
        }
        // The guard rolls no vanilla trades; a busy or sleeping elf does not trade.
        if (profession.vanillaKey() == null || !this.isAlive() || this.isTrading() || this.isSleeping()) {
            return super.mobInteract(player, hand);
        }
        // An elf with no trades yet (still unbound) only turns to the player.
        if (this.level() instanceof ServerLevel && !this.getOffers().isEmpty()) {
            this.setTradingPlayer(player);
            this.openTradingScreen(player, this.getDisplayName(), this.record.merchantLevel());
        }
        return InteractionResult.SUCCESS;
    }

    // ---- The fixtures' counters ------------------------------------------------------------

    /**
     * A fixture's click: the Recruiter opens his eggs; the Architect sells deeds from the Deed
     * Office vault; the Expedition Master dispatches the colony when its stores are in, or with an
     * Emerald Block in hand sells vehicles from the Trade Office vault.
     */
    private InteractionResult fixtureInteract(Player player, InteractionHand hand, ElfProfession profession) {
        if (hand != InteractionHand.MAIN_HAND || !(this.level() instanceof ServerLevel level) || this.record == null) {
            return super.mobInteract(player, hand);
        }
        TownRecord town = this.record.townId() != null ? this.registry.townById(this.record.townId()) : null;
        if (profession == ElfProfession.RECRUITER) {
            if (!this.isTrading()) {
                this.setTradingPlayer(player);
                this.openTradingScreen(player, this.getDisplayName(), this.record.merchantLevel());
            }
        } else if (town == null) {
            say(player, "This office belongs to no town.");
        } else if (profession == ElfProfession.DEED_CLERK) {
            sellFromVault(level, player, fixtureCatalog(level, town),
                    vault(level, town, DeedVault.DEED_OFFICE_VAULT_MIN, DeedVault.DEED_OFFICE_VAULT_MAX), ElvenDeedBills::byId);
        } else if (player.getMainHandItem().is(Items.EMERALD_BLOCK)) {
            List<String> vehicles = fixtureCatalog(level, town);
            if (vehicles.isEmpty()) say(player, VehicleCatalog.LOCKED_NOTE);
            else sellFromVault(level, player, vehicles,
                    vault(level, town, DeedVault.TRADE_OFFICE_VAULT_MIN, DeedVault.TRADE_OFFICE_VAULT_MAX), VehicleCatalog::byId);
        } else {
            List<Container> vault = vault(level, town, DeedVault.TRADE_OFFICE_VAULT_MIN, DeedVault.TRADE_OFFICE_VAULT_MAX);
            Map<ElvenDeedCurrency, Integer> stock = DeedVault.totals(vault);
            if (!ColonyCost.readyToDispatch(stock)) {
                say(player, "Colony stores: " + ColonyCost.storedPercent(stock) + "%. Still needed: "
                        + ElvenDeedBill.describe(ColonyCost.shortfall(stock)) + ".");
            } else {
                switch (ColonyExpedition.dispatch(level, town, vault, this.blockPosition())) {
                    case DISPATCHED -> say(player, "The colony caravan sets out!");
                    case ALREADY_IN_FLIGHT -> say(player, "A colony caravan is already under way.");
                    case NOT_READY -> say(player, "The colony stores fell short.");
                }
            }
            refreshNameplate(level);
        }
        return InteractionResult.SUCCESS;
    }

    /** What this fixture sells now: the Architect the town's deeds, the Expedition Master the vehicles. */
    private List<String> fixtureCatalog(ServerLevel level, TownRecord town) {
        return this.getProfession() == ElfProfession.DEED_CLERK
                ? TownCompletion.sellable(ElvenDeedBills.allIds(), town)
                : VehicleCatalog.sellable(ExpeditionState.get(level).hasEverDispatched(town.townId()));
    }

    /**
     * Sneak-click shows the next offer; a click arms the shown one and a second click within the
     * confirm window buys it, paid whole from the vault, or names what the vault lacks.
     */
    private void sellFromVault(ServerLevel level, Player player, List<String> ids, List<Container> vault,
                               Function<String, ElvenDeedBill> bills) {
        if (player.isShiftKeyDown()) {
            this.catalogIndex++;
            this.confirm.disarm();
        }
        int index = this.catalogIndex % ids.size();
        String id = ids.get(index);
        String name = ElvenDeedCatalogBook.displayName(id);
        Map<ElvenDeedCurrency, Integer> cost = bills.apply(id).lines();
        if (player.isShiftKeyDown()) {
            say(player, name + ": " + ElvenDeedBill.describe(cost) + ". Click twice to buy.");
            refreshNameplate(level);
            return;
        }
        switch (this.confirm.click(index, level.getGameTime())) {
            case ARMED -> say(player, "Buy " + name + " for " + ElvenDeedBill.describe(cost) + "? Click again to confirm.");
            case DEBOUNCED -> { }
            case CONFIRMED -> {
                if (DeedVault.debit(cost, vault)) {
                    ItemStack bought = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
                    if (!player.getInventory().add(bought)) player.drop(bought, false);
                    say(player, "Sold: " + name + ", paid from the vault.");
                } else {
                    say(player, "The vault is short of " + ElvenDeedBill.describe(
                            DeedVault.shortfall(cost, DeedVault.totals(vault))) + ".");
                }
            }
        }
    }

    /** The chests of a town's office vault; none when the town has no such office. */
    private static List<Container> vault(ServerLevel level, TownRecord town, String minKey, String maxKey) {
        BlockPos[] box = DeedVault.bounds(town, minKey, maxKey);
        return box == null ? List.of() : DeedVault.collect(level, box[0], box[1]);
    }

    /** The Architect's nameplate names the deed on show, the Expedition Master's the colony stores. */
    private void refreshNameplate(ServerLevel level) {
        TownRecord town = this.record.townId() != null ? this.registry.townById(this.record.townId()) : null;
        if (town == null) return;
        String plate;
        if (this.getProfession() == ElfProfession.DEED_CLERK) {
            List<String> deeds = fixtureCatalog(level, town);
            plate = "Elven Architect -- selling: "
                    + ElvenDeedCatalogBook.displayName(deeds.get(this.catalogIndex % deeds.size()));
        } else if (this.getProfession() == ElfProfession.EXPEDITION_MASTER) {
            Map<ElvenDeedCurrency, Integer> stock = DeedVault.totals(
                    vault(level, town, DeedVault.TRADE_OFFICE_VAULT_MIN, DeedVault.TRADE_OFFICE_VAULT_MAX));
            plate = "Elven Expedition Master -- " + (ColonyCost.readyToDispatch(stock)
                    ? "expedition READY" : "colony stores: " + ColonyCost.storedPercent(stock) + "%");
        } else {
            return;
        }
        this.setCustomName(Component.literal(plate));
        this.setCustomNameVisible(true);
    }

    private static void say(Player player, String message) {
        player.sendSystemMessage(Component.literal(message));
    }

    /** The row's trades, rolled for the row's level on first use; empty while unbound. */
    @Override
    public MerchantOffers getOffers() {
        if (this.record == null || !(this.level() instanceof ServerLevel level)) return new MerchantOffers();
        if (this.record.offers() == null) {
            this.record.setOffers(new MerchantOffers());
            this.updateTrades(level);
            this.registry.setDirty();
        }
        return this.record.offers();
    }

    /** Adds the vanilla profession's trades for the row's current level. */
    @Override
    protected void updateTrades(ServerLevel level) {
        // The Recruiter sells the catalog's spawn eggs for emerald blocks, without limit.
        if (this.getProfession() == ElfProfession.RECRUITER) {
            FixtureTrades.RECRUITER_CATALOG.forEach((id, price) -> {
                Item egg = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
                if (egg != Items.AIR) this.getOffers().add(new MerchantOffer(
                        new ItemCost(Items.EMERALD_BLOCK, price), new ItemStack(egg), Integer.MAX_VALUE, 0, 0.0F));
            });
            return;
        }
        ResourceKey<VillagerProfession> key = this.getProfession().vanillaKey();
        if (key == null || this.record == null) return;
        Map<Integer, VillagerTrades.ItemListing[]> byLevel = VillagerTrades.TRADES.get(key);
        VillagerTrades.ItemListing[] listings = byLevel != null ? byLevel.get(this.record.merchantLevel()) : null;
        // Two new offers a level, as a villager gets.
        if (listings != null) this.addOffersFromItemListings(level, this.getOffers(), listings, 2);
    }

    /** Banks the trade's xp on the row; at the vanilla threshold the elf levels up and learns new trades. */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        if (this.record == null) return;
        this.record.setMerchantXp(this.record.merchantXp() + offer.getXp());
        int level = this.record.merchantLevel();
        if (VillagerData.canLevelUp(level) && this.record.merchantXp() >= VillagerData.getMaxXpPerLevel(level)) {
            this.record.setMerchantLevel(level + 1);
            if (this.level() instanceof ServerLevel server) this.updateTrades(server);
        }
        this.registry.setDirty();
    }

    @Override
    public int getVillagerXp() {
        return this.record != null ? this.record.merchantXp() : 0;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;   // elves are not bred
    }

    // ---- Voice -----------------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.VILLAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    // ---- Save data -------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.storeNullable(ELF_ID_KEY, UUIDUtil.CODEC, this.elfId);
        if (this.colonistUntil >= 0L) output.putLong(COLONIST_KEY, this.colonistUntil);
        // The data version the items were written at, so a later game can fix them on load.
        output.putInt(ItemDataFix.ENTITY_KEY, ItemDataFix.current());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.elfId = input.read(ELF_ID_KEY, UUIDUtil.CODEC).orElse(null);
        // A spawn egg's profession stands until the elf binds to a row.
        input.getString(EGG_PROFESSION_KEY).ifPresent(name -> {
            for (ElfProfession p : ElfProfession.values()) {
                if (p.name().equals(name)) this.entityData.set(DATA_PROFESSION, p.ordinal());
            }
        });
        input.getLong(COLONIST_KEY).ifPresent(this::markCosmeticColonist);
        // Items written by an older game are decoded again through the vanilla fixer: the
        // equipment, and the trades that older saves kept on the entity.
        int writtenAt = input.getIntOr(ItemDataFix.ENTITY_KEY, ItemDataFix.UNVERSIONED);
        if (ItemDataFix.needsFix(writtenAt)) {
            input.read("equipment", Codec.PASSTHROUGH).flatMap(raw ->
                            EntityEquipment.CODEC.parse(ItemDataFix.fixEquipment(raw, writtenAt)).result())
                    .ifPresent(this.equipment::setAll);
            input.read("Offers", Codec.PASSTHROUGH).flatMap(raw ->
                            MerchantOffers.CODEC.parse(ItemDataFix.fixOffers(raw, writtenAt)).result())
                    .ifPresent(fixed -> this.offers = fixed);
        }
    }
}
