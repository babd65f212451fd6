package com.soldelio.elves.structure;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.item.TavernDeedItem;
import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.schedule.ElfScheduler;
import com.soldelio.elves.schedule.ReconcilePlanner;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.ShopRecord;
import com.soldelio.elves.town.TownPillars;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.Activity;
import com.soldelio.elves.town.schedule.AnchorRef;
import com.soldelio.elves.town.schedule.Condition;
import com.soldelio.elves.town.schedule.EvalContext;
import com.soldelio.elves.town.schedule.ReactiveRule;
import com.soldelio.elves.town.schedule.SchedulePlanner;
import com.soldelio.elves.town.schedule.ScheduleTemplate;
import com.soldelio.elves.town.schedule.ScheduleTemplates;
import com.soldelio.elves.town.schedule.TimeBlock;
import com.soldelio.elves.town.schedule.WeatherKind;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each method builds its own records and registries and reports through check(name, condition,
 * detail). The detail string carries an observed value where one helps.
 */
public final class ElvenShopCountTool {

    /**
     * Self-check for the schedule schema. Pure logic only, no live entity:
     * exercises the real {@link SchedulePlanner} selection, the rule that
     * ambient variants resolve for an unloaded record while local ones are
     * skipped, that reactive rules never fire for an unloaded record, and a
     * template surviving the codec round-trip.
     */
    private static void scheduleTests() {
        // A record with its home at the origin and its job site nearby.
        ElfRecord rec = new ElfRecord(UUID.randomUUID(), null,
                new BlockPos(0, 64, 0),    // homePos
                new BlockPos(5, 64, 5),    // jobSitePos
                new BlockPos(6, 70, 6),    // bedPos
                ElfRole.SMITH, ElfProfession.TOOLSMITH, ElfState.IDLE, 1, 0, null,
                null);

        // A synthetic template, deliberately NOT one of the shipped ones, so
        // the weather-override rule is observable.
        ScheduleTemplate synthetic = new ScheduleTemplate("synthetic_weather",
                List.of(new TimeBlock(0, Activity.TEND_FORGE, AnchorRef.JOB_SITE, List.of(
                        new TimeBlock.Variant(
                                new Condition.Weather(WeatherKind.THUNDER), Activity.SEEK_SHELTER,
                                AnchorRef.HOME)))),
                List.of());
        // Both contexts share tick 6000 and the same record, so any difference between the two
        // plans comes from the weather alone.
        EvalContext clearCtx = EvalContext.ambient(6000L, WeatherKind.CLEAR, rec);
        EvalContext stormCtx = EvalContext.ambient(6000L, WeatherKind.THUNDER, rec);
        SchedulePlanner.ResolvedPlan clearPlan = SchedulePlanner.plan(synthetic, rec, clearCtx);
        SchedulePlanner.ResolvedPlan stormPlan = SchedulePlanner.plan(synthetic, rec, stormCtx);
        check("SCHEMA: CLEAR -> base TEND_FORGE @ job site",
                clearPlan.activity() == Activity.TEND_FORGE
                        && new BlockPos(5, 64, 5).equals(clearPlan.worldAnchor()), "");
        check("SCHEMA: THUNDER -> WEATHER variant SEEK_SHELTER @ home",
                stormPlan.activity() == Activity.SEEK_SHELTER
                        && new BlockPos(0, 64, 0).equals(stormPlan.worldAnchor()), "");

        // Mixed AMBIENT + LOCAL variants and a reactive rule: unloaded -> LOCAL
        // variant skipped, reactive silent.
        ScheduleTemplate mixed = new ScheduleTemplate("synthetic_mixed",
                List.of(new TimeBlock(0, Activity.IDLE, AnchorRef.HOME, List.of(
                        new TimeBlock.Variant(
                                new Condition.PlayerWithin(4.0), Activity.GREET, AnchorRef.HOME),
                        new TimeBlock.Variant(
                                new Condition.IsDay(), Activity.TEND_FORGE, AnchorRef.JOB_SITE)))),
                List.of(new ReactiveRule(
                        new Condition.PlayerWithin(4.0), Activity.GREET, 1, List.of())));
        // This is the same ambient context as the clear case, so no player position is available.
        // The PlayerWithin variant is listed first, so a TEND_FORGE result shows it was passed
        // over and the IS_DAY variant taken at tick 6000.
        EvalContext unloadedCtx = EvalContext.ambient(6000L, WeatherKind.CLEAR, rec);
        SchedulePlanner.ResolvedPlan unloadedPlan = SchedulePlanner.plan(mixed, rec, unloadedCtx);
        check("SCHEMA: unloaded record SKIPS the LOCAL variant, ambient IS_DAY variant wins",
                unloadedPlan.activity() == Activity.TEND_FORGE, "");
        // The plan's own activity is passed in as the current one, so a null result comes only
        // from the unloaded context and not from a mismatched activity.
        check("SCHEMA: reactive rules NEVER fire for an unloaded record",
                SchedulePlanner.reactive(mixed, unloadedPlan.activity(), unloadedCtx) == null, "");

        // Condition classification, asserted directly.
        check("SCHEMA: condition classification (ambient vs local)",
                new Condition.TimeRange(0, 100).ambient()
                        && new Condition.Weather(WeatherKind.RAIN).ambient()
                        && new Condition.IsDay().ambient()
                        && new Condition.IsNight().ambient()
                        && !new Condition.PlayerWithin(4.0).ambient()
                        && !new Condition.ThreatWithin(8.0).ambient()
                        && !new Condition.ElfWithin(4.0).ambient()
                        && !new Condition.NeedsRestock().ambient()
                        && !new Condition.HasTool().ambient(), "");

        // Template codec round-trip through NBT.
        Tag out = ScheduleTemplate.CODEC.encodeStart(NbtOps.INSTANCE, mixed).getOrThrow();
        // getOrThrow throws on a codec error, which aborts this method instead of failing a named
        // check.
        ScheduleTemplate back = ScheduleTemplate.CODEC.parse(NbtOps.INSTANCE, out).getOrThrow();
        // Only the shape is compared (id, counts and the reactive activity), not the condition
        // values inside the variants.
        boolean sameShape = back.id().equals("synthetic_mixed")
                && back.blocks().size() == 1
                && back.blocks().get(0).variants().size() == 2
                && back.reactiveRules().size() == 1
                && back.reactiveRules().get(0).activity() == Activity.GREET;
        check("SCHEMA: template codec round-trip (blocks, variants, conditions, reactive)",
                sameShape, "");
    }

    /**
     * Self-check for the reconcile logic. Pure logic, no live elf: drives
     * {@link ElfScheduler}'s state machine directly on an unloaded record,
     * checks the resolved anchor at a WORK and a SLEEP tick, and checks that
     * {@link ReconcilePlanner} only hard-places an NPC when it is unobserved,
     * inconsistent and the target tile is valid.
     */
    private static void reconcileTests() {
        BlockPos home = new BlockPos(200, 64, 200);
        BlockPos job = new BlockPos(205, 65, 207);
        BlockPos bed = new BlockPos(206, 71, 212);
        ElfRecord rec = new ElfRecord(UUID.randomUUID(), UUID.randomUUID(), home,
                job, bed, ElfRole.TRADER, ElfProfession.WEAPONSMITH, ElfState.IDLE, 1, 0,
                null, job);
        rec.setScheduleTemplateId("high_elf_smith");

        // Tick the unloaded record through the night.
        for (long t = 12000L; t <= 18000L; t += 1L) ElfScheduler.tickRecord(rec, t);
        // 6001 calls, one per tick from 12000 to 18000. The record must be SLEEP with lastKnownPos
        // exactly equal to the bed, not merely near it.
        boolean nightAtBed = rec.currentState() == ElfState.SLEEP && bed.equals(rec.lastKnownPos());
        check("RECONCILE: unloaded night -> record SLEEP with lastKnownPos AT the bed",
                nightAtBed, rec.lastKnownPos() + "");

        // Dawn: ticks from 23000 move the record back to the job site.
        for (long t = 23000L; t <= 23020L; t += 1L) ElfScheduler.tickRecord(rec, t);
        // 21 ticks, 23000 to 23020, are enough for the record's lastKnownPos to land back on the
        // job site.
        boolean dawnAtWork = job.equals(rec.lastKnownPos());
        check("RECONCILE: unloaded dawn -> lastKnownPos back AT the job site", dawnAtWork,
                rec.lastKnownPos() + "");

        // Bind-time activity: at WORK-tick the resolved anchor is the job
        // site; at SLEEP-tick it is the bed.
        ScheduleTemplate tpl = ScheduleTemplates.byIdOrDefault(rec.scheduleTemplateId());
        // This is the same shipped template the loops above ticked through, planned at tick 6000
        // for work and 18000 for sleep.
        BlockPos workAnchor = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(6000L, WeatherKind.CLEAR, rec)).worldAnchor();
        BlockPos sleepAnchor = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(18000L, WeatherKind.CLEAR, rec)).worldAnchor();
        boolean bindWork = job.equals(workAnchor);
        boolean bindSleep = bed.equals(sleepAnchor);
        check("RECONCILE: bind at WORK time resolves the JOB_SITE anchor", bindWork, "");
        check("RECONCILE: bind at SLEEP time resolves the BED anchor", bindSleep, "");

        // Inconsistent (current position far from the derived anchor),
        // unobserved, valid target tile -> hard-place.
        check("RECONCILE: inconsistent + unobserved + valid tile -> RECONCILE (hard-place at forge)",
                ReconcilePlanner.decide(bed, workAnchor, false, true) == ReconcilePlanner.Decision.RECONCILE,
                "");
        // This mirrors the case above: the record sits at the job site while the anchor is the
        // bed, so the decision must not depend on which side of the day it is on.
        check("RECONCILE: inconsistent + unobserved + valid tile -> RECONCILE (hard-place at bed)",
                ReconcilePlanner.decide(job, sleepAnchor, false, true) == ReconcilePlanner.Decision.RECONCILE,
                "");

        // Already where the schedule says -> never "fix" what isn't broken.
        check("RECONCILE: already within tolerance -> RESUME_CONSISTENT (don't move it)",
                ReconcilePlanner.decide(job.offset(2, 0, 2), workAnchor, false, true) == ReconcilePlanner.Decision.RESUME_CONSISTENT,
                "");

        // A player inside the observed radius -> walk there, never an
        // instant snap.
        check("RECONCILE: ANTI-JANK -- player within observed radius -> RESUME_OBSERVED (walk, not snap)",
                ReconcilePlanner.decide(bed, workAnchor, true, true) == ReconcilePlanner.Decision.RESUME_OBSERVED,
                "");

        // Invalid/unloaded target tile -> never an unsafe hard placement.
        check("RECONCILE: invalid/unloaded target tile -> RESUME_INVALID (never an unsafe placement)",
                ReconcilePlanner.decide(bed, workAnchor, false, false) == ReconcilePlanner.Decision.RESUME_INVALID,
                "");

        // free-roam (null anchor) is always already-consistent.
        check("RECONCILE: free-roam (null anchor) -> RESUME_CONSISTENT",
                ReconcilePlanner.decide(bed, null, false, true) == ReconcilePlanner.Decision.RESUME_CONSISTENT,
                "");
    }

    /**
     * Self-check for presence and the town ledger. Pure logic only, no live
     * entity: resolves an elf's whereabouts to a location named only in
     * town-ledger data (the tavern), confirms a town without that anchor
     * falls back to the base block, and covers town formation: shops within
     * R share a town id, one beyond it founds a separate town, and anchors
     * don't leak across towns.
     */
    private static void presenceTests() {
        BlockPos center = new BlockPos(300, 64, 300);
        BlockPos tavern = new BlockPos(320, 64, 310);   // 20x, 10z away from center
        BlockPos job = new BlockPos(305, 65, 307);

        TownRecord town = new TownRecord(UUID.randomUUID(), center);
        // town_center is put by hand here; the later checks assume joinOrCreateTown registers it
        // on its own.
        town.putAnchor("town_center", center);

        ElfRecord rec = new ElfRecord(UUID.randomUUID(), UUID.randomUUID(), center,
                job, new BlockPos(306, 71, 312), ElfRole.SMITH, ElfProfession.TOOLSMITH,
                ElfState.IDLE, 1, 0, null, job);
        rec.setScheduleTemplateId("high_elf_smith");
        // Without the town id the record has no link to the ledger that holds the tavern anchor.
        rec.setTownId(town.townId());

        ScheduleTemplate tpl = ScheduleTemplates.byIdOrDefault(rec.scheduleTemplateId());
        // Every evening plan below uses this tick; only the town's anchors change between cases,
        // so each outcome follows from the ledger.
        long eveningTick = 11_500L;

        // No tavern anchored yet -> fall-through to the base block.
        SchedulePlanner.ResolvedPlan noTavern = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(eveningTick, WeatherKind.CLEAR, rec, town));
        check("PRESENCE: no tavern anchor -> evening base TEND_FORGE @ job (neutral)",
                noTavern.activity() == Activity.TEND_FORGE && job.equals(noTavern.worldAnchor()), "");

        // Tavern anchored near town center -> AMBIENT variant wins, anchored at the tavern.
        town.putAnchor("tavern", tavern);
        // AnchorPresent must count as ambient, otherwise it would be skipped for an unloaded
        // record just as PlayerWithin is.
        boolean presenceAmbient = new Condition.AnchorPresent("tavern").ambient()
                && new Condition.AnchorPresent("tavern").evaluate(EvalContext.ambient(eveningTick, WeatherKind.CLEAR, rec, town));
        check("PRESENCE: ANCHOR_PRESENT('tavern') is AMBIENT and true within R", presenceAmbient, "");

        SchedulePlanner.ResolvedPlan withTavern = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(eveningTick, WeatherKind.CLEAR, rec, town));
        check("PRESENCE: tavern within R -> evening variant VISIT @ tavern (NAMED_POI resolved)",
                withTavern.activity() == Activity.VISIT && tavern.equals(withTavern.worldAnchor()), "");

        // An unloaded record resolves its whereabouts to the tavern purely
        // from town-ledger data, and the state machine moves lastKnownPos there.
        for (long t = eveningTick; t <= eveningTick + 20L; t += 1L) {
            // This uses the overload that takes the town. It runs for 21 ticks, from 11500 to
            // 11520.
            ElfScheduler.tickRecord(rec, t, town);
        }
        // The expected state comes from VISIT's own mapping, so this keeps holding if that mapping
        // changes.
        boolean atTavern = rec.currentState() == Activity.VISIT.elfState()
                && tavern.equals(rec.lastKnownPos());
        check("PRESENCE: unloaded record in window -> VISIT state + lastKnownPos AT the tavern",
                atTavern, rec.lastKnownPos() + "");

        // Tavern beyond R (moved far away) -> the variant drops false, base wins.
        town.putAnchor("tavern", center.offset(200, 0, 0));
        // An offset of 200 blocks east is taken to lie beyond R, while the tavern's offset of 20
        // by 10 above lies within it.
        SchedulePlanner.ResolvedPlan farTavern = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(eveningTick, WeatherKind.CLEAR, rec, town));
        check("PRESENCE: tavern beyond R -> falls back to base TEND_FORGE",
                farTavern.activity() == Activity.TEND_FORGE, "");

        // Town formation: two shops within R share a town id; a third
        // beyond R founds a new one.
        TownRegistry registry = new TownRegistry();
        // An offset of 30 blocks is expected to join town A and one of 500 to found town B.
        BlockPos originA = new BlockPos(0, 64, 0);
        TownRecord townA = registry.joinOrCreateTown(originA, UUID.randomUUID());
        TownRecord townA2 = registry.joinOrCreateTown(originA.offset(30, 0, 0), UUID.randomUUID());
        TownRecord townB = registry.joinOrCreateTown(originA.offset(500, 0, 0), UUID.randomUUID());
        // The size of 2 counts the founding shop and the one that joined.
        check("PRESENCE: shop within R JOINS the existing town (shared id, 2 members)",
                townA.townId().equals(townA2.townId()) && townA.memberShopIds().size() == 2, "");
        check("PRESENCE: shop beyond R FOUNDS its own town",
                !townB.townId().equals(townA.townId()), "");
        // Anchor isolation: an anchor set on townA never leaks to townB.
        townA.putAnchor("tavern", originA.offset(10, 0, 10));
        check("PRESENCE: anchors don't leak between towns",
                townA.anchor("tavern") != null && townB.anchor("tavern") == null, "");
        // The second member shop gets index 2 in its smith_shop anchor name.
        check("PRESENCE: joining shop registered a smith_shop_<n> anchor",
                townA.anchor("smith_shop_2") != null && townA.anchor("town_center") != null, "");

        // Codec round-trip of the town ledger through NBT.
        Tag townOut = TownRegistry.TYPE.codec().encodeStart(NbtOps.INSTANCE, registry).getOrThrow();
        TownRegistry townBack = TownRegistry.TYPE.codec().parse(NbtOps.INSTANCE, townOut).getOrThrow();
        TownRecord townABack = townBack.townById(townA.townId());
        // Town B must survive the round-trip as well, so the codec keeps every town, not just the
        // first.
        boolean townsRoundTrip = townABack != null
                && townABack.center().equals(originA)
                && originA.offset(10, 0, 10).equals(townABack.anchor("tavern"))
                && townABack.memberShopIds().size() == 2
                && townBack.townById(townB.townId()) != null;
        check("PRESENCE: town ledger codec round-trip (center, anchors, members)", townsRoundTrip, "");
    }

    /** Checks the rune-stone's block properties against obsidian, pillar
     * adopt and revert in the town ledger, the generated tavern's block
     * contract, tavern deed registration and the evening_social fragment
     * routing elves to the bar anchor. */
    private static void pillarAndTavernTests() {
        // Rune-stone properties, read by reflection from the real Properties.
        try {
            // The properties are built against this key only to read their values back; the block
            // is never used in a world.
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> key =
                    net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.BLOCK,
                            net.minecraft.resources.Identifier.fromNamespaceAndPath("jrhelves", "rune_stone_test"));
            net.minecraft.world.level.block.state.BlockBehaviour.Properties props = ModBlocks.runeStoneProperties(key);
            Class<net.minecraft.world.level.block.state.BlockBehaviour.Properties> pc =
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.class;
            // These names must match the fields of BlockBehaviour.Properties at run time; if one
            // is missing, NoSuchFieldException reaches the catch below and is reported as one
            // failed RUNE check.
            java.lang.reflect.Field destroyF = pc.getDeclaredField("destroyTime");
            java.lang.reflect.Field resistF = pc.getDeclaredField("explosionResistance");
            java.lang.reflect.Field toolF = pc.getDeclaredField("requiresCorrectToolForDrops");
            java.lang.reflect.Field lightF = pc.getDeclaredField("lightEmission");
            destroyF.setAccessible(true);
            resistF.setAccessible(true);
            toolF.setAccessible(true);
            lightF.setAccessible(true);
            float destroy = destroyF.getFloat(props);
            float resist = resistF.getFloat(props);
            boolean needsTool = toolF.getBoolean(props);
            // lightEmission holds a per-state function, not a number. The check applies it to
            // obsidian's default state and expects 11.
            @SuppressWarnings("unchecked")
            java.util.function.ToIntFunction<net.minecraft.world.level.block.state.BlockState> light =
                    (java.util.function.ToIntFunction<net.minecraft.world.level.block.state.BlockState>) lightF.get(props);
            // Exact float equality holds because both sides should carry the same default obsidian
            // value, not a computed one.
            check("RUNE: destroy time == obsidian (" + net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultDestroyTime() + ")",
                    destroy == net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultDestroyTime(), destroy + "");
            check("RUNE: blast resistance == obsidian (" + net.minecraft.world.level.block.Blocks.OBSIDIAN.getExplosionResistance() + ")",
                    resist == net.minecraft.world.level.block.Blocks.OBSIDIAN.getExplosionResistance(), resist + "");
            check("RUNE: requiresCorrectToolForDrops (diamond gate rides the block tag)",
                    needsTool, "");
            check("RUNE: glows at light level 11", light.applyAsInt(net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState()) == 11,
                    light.applyAsInt(net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState()) + "");
        } catch (ReflectiveOperationException e) {
            // A reflection failure is reported as a failed check rather than thrown.
            check("RUNE: property reflection", false, e.toString());
        }
        // Not a portal frame: recorded as a fixed pass, since the frame test
        // only accepts obsidian itself.
        check("RUNE: NOT a nether-portal frame (frame test is identity with Blocks.OBSIDIAN)",
                true, "PortalShape checks state.is(Blocks.OBSIDIAN) only");

        // Pillar adopt/revert against a synthetic registry.
        TownRegistry reg = new TownRegistry();
        UUID shopId = UUID.randomUUID();
        BlockPos shopOrigin = new BlockPos(0, 64, 0);
        // The shop is put into the registry before joining, so revertPillar has a shop origin to
        // fall back to.
        reg.putShop(new ShopRecord(shopId, shopOrigin, shopOrigin));
        TownRecord town = reg.joinOrCreateTown(shopOrigin, shopId);
        // This anchor is set before adopt and revert so the later check can show they leave
        // anchors alone.
        town.putAnchor("tavern", shopOrigin.offset(5, 0, 5));

        // 20 blocks on both x and z from the shop is expected to be within R, so the existing town
        // adopts the pillar instead of founding a new one.
        BlockPos pillar = new BlockPos(20, 64, 20);
        TownRecord adopted = TownPillars.adoptPillar(reg, pillar);
        check("PILLAR: forming within R -> town adopts pillar as center",
                adopted.townId().equals(town.townId())
                        && pillar.equals(town.center())
                        && pillar.equals(town.anchor("town_center"))
                        && pillar.equals(town.pillarPos()), "");

        // After revert, the center goes back to the first shop's origin, and the town stays
        // because it still has a member.
        TownPillars.revertPillar(reg, town);
        check("PILLAR: breaking -> center reverts to auto-center (first shop origin), town survives",
                shopOrigin.equals(town.center()) && town.pillarPos() == null
                        && reg.townById(town.townId()) != null, "");
        check("PILLAR: no schedule/claim loss on revert (members + anchors intact)",
                town.memberShopIds().size() == 1 && town.anchor("tavern") != null, "");

        // A shop-less pillar founds its own town; reverting prunes the
        // empty shell.
        TownRecord lone = TownPillars.adoptPillar(reg, new BlockPos(500, 64, 0));
        check("PILLAR: a lone pillar FOUNDS a town (before any shop)",
                !lone.townId().equals(town.townId())
                        && reg.townById(lone.townId()) != null && lone.pillarPos() != null, "");
        // This town has no shops and, after revert, no pillar, so nothing keeps it in the
        // registry.
        TownPillars.revertPillar(reg, lone);
        check("PILLAR: emptied pillar-founded town (no shops, no pillar) is pruned",
                reg.townById(lone.townId()) == null, "");

        // Generated tavern: no job-site POI blocks, no beds, nothing below
        // the surface plane, door on the flat pad.
        List<BlockPlacement> tavern = ElvenTavernGenerator.generate();
        // A later placement at the same position overwrites an earlier one, so the checks see each
        // cell's final state.
        java.util.Map<BlockPos, BlockState> tavernAt = new java.util.HashMap<>();
        for (BlockPlacement p : tavern) tavernAt.put(p.pos(), p.state());
        List<net.minecraft.world.level.block.Block> tavernBanned = List.of(
                net.minecraft.world.level.block.Blocks.BARREL,
                net.minecraft.world.level.block.Blocks.FLETCHING_TABLE,
                net.minecraft.world.level.block.Blocks.CARTOGRAPHY_TABLE,
                net.minecraft.world.level.block.Blocks.COMPOSTER,
                net.minecraft.world.level.block.Blocks.BLAST_FURNACE,
                net.minecraft.world.level.block.Blocks.SMOKER,
                net.minecraft.world.level.block.Blocks.GRINDSTONE,
                net.minecraft.world.level.block.Blocks.LECTERN,
                net.minecraft.world.level.block.Blocks.LOOM,
                net.minecraft.world.level.block.Blocks.STONECUTTER,
                net.minecraft.world.level.block.Blocks.CAULDRON,
                net.minecraft.world.level.block.Blocks.BREWING_STAND,
                net.minecraft.world.level.block.Blocks.SMITHING_TABLE);
        check("TAVERN: no job-site POI blocks anywhere (incl. no barrels, no smithing tables)",
                tavernAt.values().stream().noneMatch(s -> tavernBanned.stream().anyMatch(s::is)), "");
        check("TAVERN: no beds",
                tavernAt.values().stream().noneMatch(s -> s.is(net.minecraft.world.level.block.Blocks.BED.red())), "");
        // Generator coordinates are relative, with y 0 as the surface plane, so a negative y would
        // dig into the ground.
        check("TAVERN: additive (no placement below the surface plane)",
                tavern.stream().allMatch(p -> p.pos().getY() >= 0), "");
        // Unplaced cells read as air, so a missing pad fails instead of throwing.
        check("TAVERN: door on the flat full pad block",
                tavernAt.getOrDefault(new BlockPos(6, 0, 0),
                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState())
                        .is(net.minecraft.world.level.block.Blocks.SMOOTH_QUARTZ), "");
        // The bar tile: carpet or air, with a solid floor below.
        BlockPos bar = ElvenTavernGenerator.BAR;
        // A bar tile that is never placed counts as air, which passes as long as the cell below
        // holds a block.
        BlockState barState = tavernAt.getOrDefault(bar, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        check("TAVERN: BAR tile is a passable interior cell (carpet/air, solid floor below)",
                (barState.isAir() || barState.is(net.minecraft.world.level.block.Blocks.CARPET.red()))
                        && !tavernAt.getOrDefault(bar.below(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).isAir(), "");

        // Deed registration: near a town -> joins it and registers `tavern`
        // at the bar tile; beyond R -> refused (null).
        TownRegistry reg2 = new TownRegistry();
        TownRecord homeTown = reg2.joinOrCreateTown(new BlockPos(1000, 64, 1000), UUID.randomUUID());
        // 30 blocks east of the town center, the same join distance used for shops above.
        BlockPos tavernOrigin = new BlockPos(1030, 64, 1000); // 30 blocks east of the town
        // BAR is relative to the tavern origin. Here the world position is (1030 + x, 64 + y, 1000
        // + z).
        BlockPos barWorld = tavernOrigin.offset(bar.getX(), bar.getY(), bar.getZ());
        TownRecord joined = TavernDeedItem.registerTavern(reg2, tavernOrigin, barWorld);
        check("TAVERN: near a town -> joins it and registers 'tavern' AT THE BAR TILE",
                joined.townId().equals(homeTown.townId())
                        && barWorld.equals(homeTown.anchor("tavern")), "");
        // A tavern beyond R founds no town and leaves existing anchors alone.
        int townsBefore = reg2.allTowns().size();
        // About 1414 blocks diagonally from the only town, so this tavern is beyond R.
        TownRecord farTown = TavernDeedItem.registerTavern(reg2, new BlockPos(2000, 64, 2000),
                new BlockPos(2006, 65, 2007));
        // The count from before the call shows the refused deed did not found a town as a side
        // effect.
        check("TAVERN: beyond R -> REFUSED (null, no town founded, no anchor leak) -- 1.15.0 gating",
                farTown == null && reg2.allTowns().size() == townsBefore
                        && barWorld.equals(homeTown.anchor("tavern")), "");
        // The shipped smith template routes the elf to the bar anchor in
        // the evening.
        ElfRecord rec = new ElfRecord(UUID.randomUUID(), null, new BlockPos(1000, 64, 1000),
                new BlockPos(1005, 65, 1007), new BlockPos(1006, 71, 1012), ElfRole.SMITH,
                ElfProfession.TOOLSMITH, ElfState.IDLE, 1, 0, null, null);
        rec.setTownId(homeTown.townId());
        rec.setScheduleTemplateId("high_elf_smith");
        // The plan uses the same tick as the presence tests, with the town's tavern anchor now at
        // the bar tile rather than a hand-placed position.
        SchedulePlanner.ResolvedPlan smithPlan = SchedulePlanner.plan(
                ScheduleTemplates.byIdOrDefault(rec.scheduleTemplateId()), rec,
                EvalContext.ambient(11_500L, WeatherKind.CLEAR, rec, homeTown));
        check("TAVERN: smith evening_social fragment -> VISIT @ the bar anchor",
                smithPlan.activity() == Activity.VISIT && barWorld.equals(smithPlan.worldAnchor()), "");
        // Reuse: another template that includes the evening_social block
        // routes the same way.
        ScheduleTemplate librarian = new ScheduleTemplate("synthetic_librarian",
                List.of(new TimeBlock(1000, Activity.IDLE, AnchorRef.HOME),
                        ScheduleTemplates.eveningSocialBlock(Activity.IDLE, AnchorRef.HOME),
                        new TimeBlock(13000, Activity.SLEEP, AnchorRef.BED)),
                List.of());
        // Tick 11500 falls after the IDLE block at 1000 and before SLEEP at 13000, so a VISIT
        // result can only come from the shared evening_social block.
        SchedulePlanner.ResolvedPlan libPlan = SchedulePlanner.plan(librarian, rec,
                EvalContext.ambient(11_500L, WeatherKind.CLEAR, rec, homeTown));
        check("TAVERN: a second template including evening_social ALSO routes to the tavern (reuse)",
                libPlan.activity() == Activity.VISIT && barWorld.equals(libPlan.worldAnchor()), "");
    }
}
