/*
 * Builds diagnostic text about elf entities and their town ledger records. It produces a one-time
 * server-log summary of towns, a single log line describing one elf, and two chat readouts
 * (nearest elf, nearest town) returned as lists of colored Components. The elf-facing builders
 * read the elf's synced profession, activation flag, scheduled activity, target and goal selector,
 * and pair them with the ElfRecord and TownRecord looked up through TownRegistry. Both elf
 * builders share probeCanUse and firstBlockedReason, which call canUse on the mod's own goals and
 * then name a likely failing precondition from the elf's state and plan. Small helpers format
 * positions, shorten UUIDs and wrap strings in styled chat lines.
 */
package com.soldelio.elves.debug;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.entity.HighElfGuard;
import com.soldelio.elves.entity.goal.GoToBedGoal;
import com.soldelio.elves.entity.goal.GuardPatrolGoal;
import com.soldelio.elves.entity.goal.IdleElfGoal;
import com.soldelio.elves.entity.goal.PerformGoal;
import com.soldelio.elves.entity.goal.SeekJobGoal;
import com.soldelio.elves.entity.goal.SleepGoal;
import com.soldelio.elves.entity.goal.VisitAnchorGoal;
import com.soldelio.elves.entity.goal.WorkAtForgeGoal;
import com.soldelio.elves.mixin.MobTargetSelectorAccessor;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.Activity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** AI and town-census diagnostic ("JRHELVES-DIAG"): log lines plus in-game chat readouts of elves and towns. */
public final class DiagLog {

    /**
     * Static holder only; the private constructor keeps it from being instantiated.
     */
    private DiagLog() {}

    public static final boolean ENABLED = false;
    /**
     * Named logger, so these lines appear under the JRHELVES-DIAG name rather than the class name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("JRHELVES-DIAG");

    private static final int INTERVAL_TICKS = 40;
    /**
     * Added on every side of the player's bounding box in readoutNearestElf, so the search region
     * is an axis-aligned box around the player rather than a sphere.
     */
    private static final double PLAYER_RANGE = 16.0;

    /** Wiring hook; registers nothing. */
    public static void register() {
    }

    /** Startup snapshot of the ledger: towns, their members and the town-less records. */
    private static void worldLoadSummary(MinecraftServer server) {
        // Town data is read from the overworld's registry only.
        ServerLevel level = server.overworld();
        TownRegistry registry = TownRegistry.get(level);
        // Copied once so every town's membership filter below scans the same snapshot; the cost is
        // towns times records.
        List<ElfRecord> all = new ArrayList<>(registry.all());
        LOGGER.info("=== WORLD-LOAD SUMMARY (once): {} town(s), {} elf record(s) on the ledger ===",
                registry.allTowns().size(), all.size());
        // Membership is decided by matching the town's id against each record's townId with
        // equals, so records with a null townId never match here.
        for (TownRecord town : registry.allTowns()) {
            List<ElfRecord> members = all.stream()
                    .filter(r -> town.townId().equals(r.townId())).toList();
            // Residents are derived as members minus guards: for example, 10 members with 3 GUARD
            // records log guards=3, residents=7.
            long guards = members.stream().filter(r -> r.profession() == ElfProfession.GUARD).count();
            LOGGER.info("TOWN {} center={} members={} (guards={}, residents={})",
                    shortId(town.townId()), town.center().toShortString(), members.size(), guards, members.size() - guards);
            logSample(members);
        }
        // Records with a null townId form their own group; the TOWNLESS heading and samples are
        // skipped when that group is empty.
        List<ElfRecord> townless = all.stream().filter(r -> r.townId() == null).toList();
        if (!townless.isEmpty()) {
            long guards = townless.stream().filter(r -> r.profession() == ElfProfession.GUARD).count();
            LOGGER.info("TOWNLESS records (standalone shops + fort/tower garrisons): {} (guards={})",
                    townless.size(), guards);
            logSample(townless);
        }
        LOGGER.info("=== END WORLD-LOAD SUMMARY ===");
    }

    /**
     * Logs at most the first three records in list order; an empty list logs nothing.
     */
    private static void logSample(List<ElfRecord> records) {
        for (int i = 0; i < Math.min(3, records.size()); i++) {
            ElfRecord r = records.get(i);
            LOGGER.info("  sample elf {}: prof={} state={} template={} job={} bed={} home/rally={}",
                    shortId(r.elfId()), r.profession(), r.currentState(), r.scheduleTemplateId(),
                    pos(r.jobSite()), pos(r.bedAnchor()), pos(r.homeAnchor()));
        }
    }

    /** Per-tick hook; currently does nothing. */
    public static void tickEntity(HighElfBlacksmith elf, ServerLevel level) {}

    /**
     * Assembles one long log line about an elf in four sections: identity and profession versus
     * skin, activation relative to the given player, schedule and overrides, and the sorted goal
     * list with canUse probes. Guards get an extra patrol section. nearest must be non-null
     * because the distance to it is computed unconditionally.
     */
    private static String buildLine(HighElfBlacksmith elf, ServerLevel level, Player nearest) {
        // diagRecord may be null; every record-derived field below then prints '-' or 'no record'
        // instead.
        ElfRecord rec = elf.diagRecord();
        StringBuilder line = new StringBuilder(512);
        line.append(BuiltInRegistries.ENTITY_TYPE.getKey(elf.getType()).getPath())
                .append(" id=").append(elf.getId())
                .append(" elfId=").append(rec == null ? "no record" : shortId(rec.elfId()));

        // 1. PROFESSION vs SKIN -------------------------------------------------------------------------------------
        if (elf.hasColonistSkin()) line.append(" [cosmetic-colonist]");
        // The entity-side profession is printed beside the record's so any divergence between the
        // two is visible on one line.
        ElfProfession synced = elf.getProfession();
        line.append(" | prof(record)=").append(rec == null ? "-" : rec.profession())
                .append(" prof(synced)=").append(synced)
                .append(" skinExpected=").append(expectedSkin(elf, synced));

        // 2. ACTIVATION gate ----------------------------------------------------------------------------------------
        double dist = Math.sqrt(elf.distanceToSqr(nearest));
        boolean active = elf.isActivationActive();
        // Uses 48.0 as the gate radius: an inactive elf within it is labeled as held back by
        // budget, dwell or stagger, beyond it as out of radius. For example, an inactive elf 30.2
        // blocks away prints NOT-ACTIVE(in radius...).
        line.append(" | activation=").append(active ? "ACTIVE" : "AMBIENT")
                .append(String.format(Locale.ROOT, " distPlayer=%.1f", dist))
                .append(" inGateRadius(48)=").append(dist <= 48.0)
                .append(" budgetVerdict=").append(active ? "PASSED"
                        : (dist <= 48.0 ? "NOT-ACTIVE(in radius: budget cut, dwell, or pre-stagger)" : "out-of-radius"));

        // 3. SCHEDULER ----------------------------------------------------------------------------------------------
        long dayTime = level.getOverworldClockTime();
        // dayTime feeds the record's distress check, while gameTime feeds the town's departure
        // check.
        long gameTime = level.getLevelData().getGameTime();
        // The town is looked up only when a record exists and carries a town id; otherwise
        // departure prints false and troupe prints '-'.
        TownRecord town = (rec == null || rec.townId() == null)
                ? null : TownRegistry.get(level).townById(rec.townId());
        LivingEntity target = elf.getTarget();
        // Panic is detected by whether a PanicGoal is currently running, not by any flag on the
        // elf.
        boolean panicking = anyRunning(elf, PanicGoal.class);
        line.append(" | schedState=").append(rec == null ? "-" : rec.currentState())
                .append(" plan=").append(elf.getScheduledActivity()).append('@').append(pos(elf.getScheduledAnchor()))
                // Follow range, distance to the plan anchor and live navigation state.
                .append(" reach[follow=").append(String.format(Locale.ROOT, "%.0f",
                        elf.getAttributeValue(Attributes.FOLLOW_RANGE)))
                .append(" dTarget=").append(elf.getScheduledAnchor() == null ? "-" : String.format(Locale.ROOT, "%.1f",
                        Math.sqrt(elf.blockPosition().distSqr(elf.getScheduledAnchor()))))
                .append(" navDone=").append(elf.getNavigation().isDone())
                // Door handling of the node evaluator: canPassDoors/canOpenDoors.
                .append(" doors=").append(elf.getNavigation().getNodeEvaluator().canPassDoors())
                .append('/').append(elf.getNavigation().getNodeEvaluator().canOpenDoors()).append(']')
                .append(" reactive=").append(elf.getReactiveActivity())
                .append(" dayTime=").append(dayTime)
                .append(" gameTime=").append(gameTime)
                .append(" | overrides[target=").append(target == null ? "none"
                        : BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath())
                .append(" combatSuppressingSchedule=").append(target != null)
                .append(" panic=").append(panicking)
                .append(" distressed=").append(rec != null && rec.isDistressed(dayTime))
                .append(" departure=").append(town != null && town.departureActive(gameTime))
                .append(" troupe=").append(town == null ? "-" : town.troupe().phase())
                .append(']');

        // 4. GOALS ----------------------------------------------------------------------------------------------------
        line.append(" | goals[");
        // The accessor cast exposes the goal selector; the set is copied so that sorting never
        // reorders the selector's own collection.
        List<WrappedGoal> goals = new ArrayList<>(
                ((MobTargetSelectorAccessor) elf).jrhelves$getGoalSelector().getAvailableGoals());
        // Ascending priority, so lower numbers, which the goal selector treats as more important,
        // are listed first.
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        // first suppresses the separator space before the first goal entry.
        boolean first = true;
        for (WrappedGoal wrapped : goals) {
            if (!first) line.append(' ');
            first = false;
            Goal g = wrapped.getGoal();
            line.append(wrapped.getPriority()).append(':').append(g.getClass().getSimpleName())
                    .append(wrapped.isRunning() ? "(RUNNING)" : "");
            // Only the mod's own goal types get a canUse probe; others yield null and show just
            // priority, class name and running state.
            String probe = probeCanUse(elf, g);
            if (probe != null) line.append(probe);
        }
        line.append(']');

        if (elf instanceof HighElfGuard guard) {
            // If more than one GuardPatrolGoal is registered, the loop keeps the last one found.
            GuardPatrolGoal patrol = null;
            for (WrappedGoal wrapped : goals) {
                if (wrapped.getGoal() instanceof GuardPatrolGoal p) patrol = p;
            }
            line.append(" | guard[target=").append(target == null ? "none"
                            : BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath())
                    .append(" rally=").append(pos(guard.rallyPoint()))
                    .append(" patrolAttached=").append(patrol != null);
            // patrol.canUse() is invoked again here, separately from the probe already printed in
            // the goal list.
            if (patrol != null) line.append(" patrolCanUse=").append(patrol.canUse()).append(" next=").append(patrol.diagNextWaypoint());
            line.append(']');
        }

        return line.toString();
    }

    /** canUse evidence for the elf's own AI goals, with the first failed precondition spelled out; null for others. */
    private static String probeCanUse(HighElfBlacksmith elf, Goal g) {
        // Whitelist of the eight goal classes that firstBlockedReason has a branch for.
        boolean known = g instanceof WorkAtForgeGoal || g instanceof GoToBedGoal || g instanceof VisitAnchorGoal
                || g instanceof PerformGoal || g instanceof SleepGoal || g instanceof IdleElfGoal
                || g instanceof SeekJobGoal || g instanceof GuardPatrolGoal;
        if (!known) return null;
        // Calls the goal's real canUse rather than re-deriving the result, so the true/false
        // verdict matches what the goal itself reports.
        boolean can = g.canUse();
        if (can) return " canUse=true";
        // Example output: ' canUse=false(state=IDLE)' for a WorkAtForgeGoal on an active elf whose
        // state is IDLE.
        return " canUse=false(" + firstBlockedReason(elf, g) + ")";
    }

    /** Names the likely gate that made a goal's canUse return false. */
    private static String firstBlockedReason(HighElfBlacksmith elf, Goal g) {
        // Checked before any goal-specific gate, so every probed goal on an inactive elf reads
        // AMBIENT regardless of its own conditions.
        if (!elf.isActivationActive()) return "AMBIENT";
        ElfState state = elf.getElfState();
        // Each branch tests the goal's state or plan gate first, then a missing anchor where one
        // applies, and otherwise names the remaining condition. These reasons are inferred from
        // elf state here, not reported by the goal itself.
        if (g instanceof WorkAtForgeGoal) {
            if (state != ElfState.WORK) return "state=" + state;
            // Reached when state is WORK; the job site is not inspected before this reason is
            // returned.
            return "no jobSite";
        }
        if (g instanceof GoToBedGoal) {
            // Both GO_HOME and SLEEP pass this gate, so a sleeping elf's GoToBedGoal goes on to
            // the bed checks.
            if (state != ElfState.GO_HOME && state != ElfState.SLEEP) return "state=" + state;
            if (elf.getBedAnchor() == null) return "no bed";
            return "already at bed";
        }
        if (g instanceof SleepGoal) {
            if (state != ElfState.SLEEP) return "state=" + state;
            if (elf.getBedAnchor() == null) return "no bed";
            return "not at bed yet";
        }
        if (g instanceof IdleElfGoal) {
            if (state != ElfState.IDLE) return "state=" + state;
            if (elf.getHomeAnchor() == null) return "no home";
            return "already home";
        }
        // The plan is matched by enum name against the string VISIT or PERFORM; a null plan prints
        // plan=null.
        if (g instanceof VisitAnchorGoal || g instanceof PerformGoal) {
            Activity plan = elf.getScheduledActivity();
            String want = (g instanceof VisitAnchorGoal) ? "VISIT" : "PERFORM";
            if (plan == null || !plan.name().equals(want)) return "plan=" + plan;
            return "no plan anchor";
        }
        if (g instanceof SeekJobGoal) {
            if (state != ElfState.SEEKING) return "state=" + state;
            return "profession doesn't seek";
        }
        // Patrol is gated on the PATROL activity; past that gate, a set combat target is the
        // reason given.
        if (g instanceof GuardPatrolGoal) {
            Activity plan = elf.getScheduledActivity();
            if (plan != Activity.PATROL) return "plan=" + plan;
            return "combat target set";
        }
        // Fallback for goal types without a branch; the whitelist in probeCanUse keeps probed
        // goals from reaching it.
        return "?";
    }

    /**
     * Colonist skin overrides the profession. WEAPONSMITH and TOOLSMITH map to fixed blacksmith
     * textures, and any other profession maps to high_elf_ plus its lowercase name, e.g. GUARD
     * gives high_elf_guard.png.
     */
    private static String expectedSkin(HighElfBlacksmith elf, ElfProfession synced) {
        if (elf.hasColonistSkin()) return "jrhelves:textures/entity/high_elf_colonist.png";
        // synced must be non-null, since a switch on a null enum value throws
        // NullPointerException.
        return switch (synced) {
            case WEAPONSMITH -> "jrhelves:textures/entity/high_elf_blacksmith.png";
            case TOOLSMITH -> "jrhelves:textures/entity/high_elf_blacksmith_green.png";
            default -> "jrhelves:textures/entity/high_elf_" + synced.name().toLowerCase(Locale.ROOT) + ".png";
        };
    }

    /**
     * Scans the live goal set directly without copying or sorting, returning true at the first
     * goal that is an instance of type, subclasses included, and is currently running.
     */
    private static boolean anyRunning(HighElfBlacksmith elf, Class<? extends Goal> type) {
        for (WrappedGoal wrapped : ((MobTargetSelectorAccessor) elf).jrhelves$getGoalSelector().getAvailableGoals()) {
            if (type.isInstance(wrapped.getGoal()) && wrapped.isRunning()) return true;
        }
        return false;
    }

    /**
     * Position formatter that accepts null, e.g. (12,64,-30); a null position prints the word
     * null.
     */
    private static String pos(BlockPos p) {
        return p == null ? "null" : "(" + p.getX() + "," + p.getY() + "," + p.getZ() + ")";
    }

    /**
     * Keeps the first eight characters of the canonical UUID string, its first hex group, e.g.
     * 123e4567 from 123e4567-e89b-...; id must be non-null.
     */
    private static String shortId(UUID id) {
        String s = id.toString();
        return s.substring(0, 8);
    }

    // ==========================================================================================================
    // In-game readout: nearest elf and nearest town as chat Components. Pure reads of records, registry and
    // loaded entities.
    // ==========================================================================================================

    private static final double DIAG_TOWN_SCAN_MARGIN = 512.0;

    /** Snapshot of the nearest elf entity within 16 blocks of the player. */
    public static List<Component> readoutNearestElf(ServerLevel level, Player player) {
        List<Component> out = new ArrayList<>();
        HighElfBlacksmith elf = null;
        // Squared distances rank candidates the same way as real distances while avoiding a square
        // root per candidate.
        double best = Double.MAX_VALUE;
        for (HighElfBlacksmith candidate : level.getEntitiesOfClass(HighElfBlacksmith.class,
                player.getBoundingBox().inflate(PLAYER_RANGE))) {
            double d = candidate.distanceToSqr(player);
            if (d < best) { best = d; elf = candidate; }
        }
        // Even with no elf found, a one-line list is returned so the caller always has a message
        // to show.
        if (elf == null) {
            out.add(line("JRHELVES-DIAG: no jrhelves elf within 16 blocks.", ChatFormatting.YELLOW));
            return out;
        }
        ElfRecord rec = elf.diagRecord();
        out.add(line("== DIAG " + BuiltInRegistries.ENTITY_TYPE.getKey(elf.getType()).getPath()
                + " id=" + elf.getId() + " elfId=" + (rec == null ? "no record" : shortId(rec.elfId()))
                + (elf.hasColonistSkin() ? " [cosmetic-colonist]" : "") + " ==", ChatFormatting.GOLD));

        ElfProfession synced = elf.getProfession();
        // A missing record counts as a mismatch, so the line turns red and carries the MISMATCH
        // marker.
        boolean profMatch = rec != null && rec.profession() == synced;
        out.add(line("prof(record)=" + (rec == null ? "-" : rec.profession())
                        + "  prof(synced)=" + synced + (profMatch ? "" : "  <-- MISMATCH"),
                profMatch ? ChatFormatting.GREEN : ChatFormatting.RED));
        out.add(line("skinExpected=" + expectedSkin(elf, synced), ChatFormatting.GRAY));

        double dist = Math.sqrt(elf.distanceToSqr(player));
        boolean active = elf.isActivationActive();
        // Same verdict rule as the log line: 48.0 splits in-radius inactivity from out-of-radius.
        out.add(line(String.format(Locale.ROOT, "activation=%s  distPlayer=%.1f  budgetVerdict=%s",
                        active ? "ACTIVE" : "AMBIENT", dist,
                        active ? "PASSED" : (dist <= 48.0 ? "NOT-ACTIVE(in radius: budget cut, dwell, or pre-stagger)"
                                                          : "out-of-radius")),
                active ? ChatFormatting.GREEN : ChatFormatting.RED));

        // Copied before sorting, as in buildLine, so the selector's own goal order is untouched.
        List<WrappedGoal> goals = new ArrayList<>(
                ((MobTargetSelectorAccessor) elf).jrhelves$getGoalSelector().getAvailableGoals());
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal wrapped : goals) {
            Goal g = wrapped.getGoal();
            String probe = probeCanUse(elf, g);
            // Goals outside the probe whitelist are skipped here, unlike the log line, which lists
            // every goal.
            if (probe == null) continue;
            // Color is decided by searching the probe text for '=true'; only the success string
            // contains it, because the failure reasons are state or plan names and fixed phrases.
            boolean can = probe.contains("=true");
            out.add(line("goal " + g.getClass().getSimpleName() + (wrapped.isRunning() ? " (RUNNING)" : "")
                    + probe, can ? ChatFormatting.GREEN : ChatFormatting.RED));
        }

        long dayTime = level.getOverworldClockTime();
        long gameTime = level.getLevelData().getGameTime();
        out.add(line("schedState=" + (rec == null ? "-" : rec.currentState())
                        + "  plan=" + elf.getScheduledActivity() + "@" + pos(elf.getScheduledAnchor())
                        + "  reactive=" + elf.getReactiveActivity()
                        + "  dayTime=" + dayTime,
                ChatFormatting.AQUA));

        TownRecord town = (rec == null || rec.townId() == null)
                ? null : TownRegistry.get(level).townById(rec.townId());
        LivingEntity target = elf.getTarget();
        boolean panicking = anyRunning(elf, PanicGoal.class);
        // The overrides line turns red when any of combat target, running panic, record distress
        // or active town departure holds; troupe phase is shown but does not affect the color.
        boolean anyOverride = target != null || panicking
                || (rec != null && rec.isDistressed(dayTime))
                || (town != null && town.departureActive(gameTime));
        out.add(line("overrides[combatSuppressingSchedule=" + (target != null)
                        + " panic=" + panicking
                        + " target=" + (target == null ? "none"
                                : BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath())
                        + " distressed=" + (rec != null && rec.isDistressed(dayTime))
                        + " departure=" + (town != null && town.departureActive(gameTime))
                        + " troupe=" + (town == null ? "-" : town.troupe().phase()) + "]",
                anyOverride ? ChatFormatting.RED : ChatFormatting.GRAY));

        if (elf instanceof HighElfGuard guard) {
            GuardPatrolGoal patrol = null;
            // As in buildLine, the last GuardPatrolGoal found is the one reported.
            for (WrappedGoal wrapped : goals) {
                if (wrapped.getGoal() instanceof GuardPatrolGoal p) patrol = p;
            }
            out.add(line("guard[target=" + (target == null ? "none"
                            : BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath())
                            + " rally=" + pos(guard.rallyPoint())
                            + " patrolAttached=" + (patrol != null)
                            + (patrol == null ? "" : " patrolCanUse=" + patrol.canUse()
                                    + " next=" + patrol.diagNextWaypoint())
                            + "]",
                    (patrol != null && patrol.canUse()) ? ChatFormatting.GREEN : ChatFormatting.RED));
        }

        // Merchant state: offers on the record and whether the profession would roll vanilla trades.
        // A guard holding offers or a vanilla key is flagged.
        int offersOnRecord = (rec == null || rec.offers() == null) ? 0 : rec.offers().size();
        // A non-null vanillaKey on the record's profession is read as meaning vanilla trades would
        // be rolled; a missing record gives false.
        boolean wouldRollVanilla = rec != null && rec.profession().vanillaKey() != null;
        // Applies only to guard entities: any offers on the record or a vanilla key turns the
        // merchant line red with the trailing marker.
        boolean guardTradeBug = elf instanceof HighElfGuard && (offersOnRecord > 0 || wouldRollVanilla);
        out.add(line("merchant[offersOnRecord=" + offersOnRecord
                        + " wouldRollVanillaTrades=" + wouldRollVanilla
                        + " vanillaKey=" + (rec == null || rec.profession().vanillaKey() == null ? "none"
                                : rec.profession().vanillaKey().identifier().getPath()) + "]"
                        + (guardTradeBug ? " <-- GUARD SHOULD HAVE NO TRADES" : ""),
                guardTradeBug ? ChatFormatting.RED : ChatFormatting.GRAY));
        return out;
    }

    /** Nearest town: member count, loaded-vs-ledger breakdown, duplicate ids, orphaned rows, the legacy-carry
     *  fingerprint and the members closest to the player. Plus the town-less record count. */
    public static List<Component> readoutTown(ServerLevel level, Player player) {
        List<Component> out = new ArrayList<>();
        TownRegistry registry = TownRegistry.get(level);
        List<ElfRecord> all = new ArrayList<>(registry.all());
        // Picks the town by the player's block position; null means the ledger has no towns, and
        // the town-less count below is still appended.
        TownRecord town = registry.nearestTown(player.blockPosition());
        if (town == null) {
            out.add(line("JRHELVES-DIAG: no towns on the ledger.", ChatFormatting.YELLOW));
        } else {
            // Wrapped in an ArrayList because it is sorted by distance later and the list from
            // Stream.toList is unmodifiable.
            List<ElfRecord> members = new ArrayList<>(all.stream()
                    .filter(r -> town.townId().equals(r.townId())).toList());
            long guards = members.stream().filter(r -> r.profession() == ElfProfession.GUARD).count();
            // Distance is the straight-line block distance to the town center, printed rounded,
            // e.g. a center 60 east and 80 south reads (100 blocks away).
            out.add(line("== DIAG TOWN " + shortId(town.townId()) + " center=" + town.center().toShortString()
                            + String.format(Locale.ROOT, " (%.0f blocks away) ==",
                            Math.sqrt(town.center().distSqr(player.blockPosition()))),
                    ChatFormatting.GOLD));
            out.add(line("members=" + members.size() + " (guards=" + guards
                            + ", residents=" + (members.size() - guards) + ")  memberShops="
                            + town.memberShopIds().size(),
                    ChatFormatting.AQUA));

            // Loaded scan centered on the town center (not the player), so every loaded elf the town could own
            // is counted.
            List<HighElfBlacksmith> loaded = level.getEntitiesOfClass(HighElfBlacksmith.class,
                    new AABB(town.center()).inflate(DIAG_TOWN_SCAN_MARGIN, DIAG_TOWN_SCAN_MARGIN, DIAG_TOWN_SCAN_MARGIN));
            // Counts how many loaded entities carry each elf id, so a count above one exposes
            // duplicates; entities with no id are tallied as unbound instead.
            Map<UUID, Integer> loadedIds = new HashMap<>();
            int unbound = 0;
            for (HighElfBlacksmith e : loaded) {
                if (e.diagElfId() != null) loadedIds.merge(e.diagElfId(), 1, Integer::sum);
                else unbound++;
            }
            // Counts ids rather than entities: three entities sharing one id add 1.
            long dupes = loadedIds.values().stream().filter(n -> n > 1).count();

            int liveBound = 0;
            int loadedUnboundRows = 0; // a loaded entity carries this record's id, but the record isn't bound to a live one
            int orphaned = 0;          // the record has no loaded entity carrying its id
            int carrySignature = 0;
            // Each member falls into exactly one of three buckets, tested in order: a live bound
            // entity, else a loaded entity carrying its id, else orphaned. As a result liveBound +
            // loadedUnboundRows + orphaned equals members.size().
            for (ElfRecord r : members) {
                HighElfBlacksmith b = r.boundEntity();
                // A bound entity that is dead or removed is not counted here and falls through to
                // the id lookup.
                if (b != null && b.isAlive() && !b.isRemoved()) liveBound++;
                else if (loadedIds.containsKey(r.elfId())) loadedUnboundRows++;
                else orphaned++;
                // WEAPONSMITH with neither job nor bed (fixtures excepted).
                if (!r.profession().fixture() && r.profession() == ElfProfession.WEAPONSMITH
                        && r.jobSite() == null && r.bedAnchor() == null) carrySignature++;
            }
            // Red when orphaned rows outnumber live-bound ones, e.g. 7 orphaned against 3 bound.
            out.add(line("BREAKDOWN: bound to a LIVING loaded elf=" + liveBound
                            + "  loaded-but-rebinding=" + loadedUnboundRows
                            + "  ORPHANED (no loaded entity)=" + orphaned,
                    orphaned > liveBound ? ChatFormatting.RED : ChatFormatting.AQUA));
            // The scan counts only loaded HighElfBlacksmith entities, so entities of other classes
            // never appear in these numbers.
            out.add(line("  loaded elf entities in scan=" + loaded.size()
                            + " (no-id fresh=" + unbound + ", duplicate-elfId entities=" + dupes
                            + ")  wrong-type members=0 (membership is typed: ElfRecord/HighElfBlacksmith only -- slimes etc. cannot be counted)",
                    dupes > 0 ? ChatFormatting.RED : ChatFormatting.GRAY));
            // Counted independently of the three buckets above; green only when no member matches
            // the pattern.
            out.add(line("  pre-1.32.0 legacy-carry fingerprint (WEAPONSMITH + job=null + bed=null)="
                            + carrySignature + " of " + members.size() + " members",
                    carrySignature > 0 ? ChatFormatting.RED : ChatFormatting.GREEN));
            out.add(line("  note: ORPHANED includes elves standing in UNLOADED chunks -- re-run with the town's surroundings loaded; a big count that never drops = stale rows.",
                    ChatFormatting.YELLOW));

            // Sorts the member copy nearest-first by distSqrTo, so records with no known position
            // sort last and the three shown below are the closest.
            members.sort(Comparator.comparingDouble(r -> distSqrTo(r, player)));
            for (int i = 0; i < Math.min(3, members.size()); i++) {
                ElfRecord r = members.get(i);
                // A member line is red for a non-fixture, non-guard record with no job site.
                out.add(line("elf " + shortId(r.elfId()) + " prof=" + r.profession() + " state=" + r.currentState()
                                + " job=" + pos(r.jobSite()) + " bed=" + pos(r.bedAnchor())
                                + " home/rally=" + pos(r.homeAnchor()),
                        (r.jobSite() == null && !r.profession().fixture() && r.profession() != ElfProfession.GUARD)
                                ? ChatFormatting.RED : ChatFormatting.GRAY));
            }
        }
        // Computed from the same snapshot in both branches, so the town-less count appears even
        // when no town exists.
        List<ElfRecord> townless = all.stream().filter(r -> r.townId() == null).toList();
        long townlessGuards = townless.stream().filter(r -> r.profession() == ElfProfession.GUARD).count();
        out.add(line("TOWNLESS records (standalone shops + fort/tower garrisons): " + townless.size()
                        + " (guards=" + townlessGuards + ")",
                ChatFormatting.GRAY));
        return out;
    }

    /**
     * Position preference: the bound entity's current block position, then lastKnownPos, then
     * homeAnchor. With none of these, Double.MAX_VALUE pushes the record to the end of the sort.
     */
    private static double distSqrTo(ElfRecord r, Player player) {
        BlockPos p = r.boundEntity() != null ? r.boundEntity().blockPosition()
                : (r.lastKnownPos() != null ? r.lastKnownPos() : r.homeAnchor());
        return p == null ? Double.MAX_VALUE : p.distSqr(player.blockPosition());
    }

    /**
     * Wraps text as a literal chat Component styled with a single ChatFormatting color.
     */
    private static Component line(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(color);
    }
}
