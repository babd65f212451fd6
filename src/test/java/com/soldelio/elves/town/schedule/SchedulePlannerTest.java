/*
 * Tests SchedulePlanner, which picks an elf's activity and world anchor from a schedule template,
 * the day clock, the weather, the elf's record and its town. Each case builds ElfRecords with
 * fixed home, job and bed positions and gives towns anchors by name, then checks the resolved plan
 * at chosen clock values, mostly at the first and last tick of a time block. Later tests cover
 * template lookup by id, guard shifts, weather overrides, rules that need a loaded entity, and the
 * template codec.
 */
package com.soldelio.elves.town.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.structure.ProfessionShops;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;

import org.junit.jupiter.api.Test;

class SchedulePlannerTest {

    /**
     * Home, job and bed are three distinct positions, so the anchor in a plan shows which one the
     * planner chose.
     */
    static final BlockPos HOME = new BlockPos(0, 64, 0);
    static final BlockPos JOB = new BlockPos(5, 65, 7);
    static final BlockPos BED = new BlockPos(6, 71, 12);

    /**
     * Every test elf is an idle trader at merchant level 1 with no shop or offers; the town id is
     * set only when a town is given, so passing null yields a townless elf.
     */
    static ElfRecord elf(ElfProfession profession, String template, TownRecord town) {
        ElfRecord r = new ElfRecord(UUID.randomUUID(), null, HOME, JOB, BED, ElfRole.TRADER, profession,
                ElfState.IDLE, 1, 0, null, null);
        r.setScheduleTemplateId(template);
        if (town != null) r.setTownId(town.townId());
        return r;
    }

    /**
     * The ambient context is built from clock, weather, record and town alone, with no loaded
     * entity, so rules that need one are passed over. The template is looked up by id and falls
     * back as the lookup test shows.
     */
    static SchedulePlanner.ResolvedPlan plan(ElfRecord r, TownRecord town, long clock, WeatherKind weather) {
        return SchedulePlanner.plan(ScheduleTemplates.byIdOrDefault(r.scheduleTemplateId()), r,
                EvalContext.ambient(clock, weather, r, town));
    }

    static void assertPlan(Activity activity, BlockPos at, SchedulePlanner.ResolvedPlan plan, String when) {
        assertEquals(activity, plan.activity(), when);
        assertEquals(at, plan.worldAnchor(), when);
    }

    /**
     * Walks the smith's day through the edges of each block: sleep ends at 22999, the forge runs
     * from 23000 through the wrap to 4999, the well from 5000 to 5499, the forge again to 10999,
     * the tavern from 11000 to 11999, going home to the bed from 12000 to 12999, and sleep from
     * 13000.
     */
    @Test
    void smithDayAtEachBoundary() {
        TownRecord town = new TownRecord(UUID.randomUUID(), HOME);
        BlockPos well = new BlockPos(-10, 64, 0);
        BlockPos tavern = new BlockPos(20, 64, 10);
        town.putAnchor("well", well);
        town.putAnchor("tavern", tavern);
        ElfRecord smith = elf(ElfProfession.WEAPONSMITH, "high_elf_smith", town);
        // Each row holds a clock value, the expected activity and the expected anchor; the last
        // clock, 4 × 24000 + 5250 = 101250, reduces to 5250 within the day, in the middle of the
        // well visit.
        Object[][] day = {
                {22999L, Activity.SLEEP, BED}, {23000L, Activity.TEND_FORGE, JOB}, {0L, Activity.TEND_FORGE, JOB},
                {4999L, Activity.TEND_FORGE, JOB}, {5000L, Activity.VISIT, well}, {5499L, Activity.VISIT, well},
                {5500L, Activity.TEND_FORGE, JOB}, {10999L, Activity.TEND_FORGE, JOB},
                {11000L, Activity.VISIT, tavern}, {11999L, Activity.VISIT, tavern},
                {12000L, Activity.GO_HOME, BED}, {12999L, Activity.GO_HOME, BED}, {13000L, Activity.SLEEP, BED},
                // the day clock keeps counting: day 4 plans as day 0
                {4 * 24000L + 5250L, Activity.VISIT, well}};
        for (Object[] at : day) {
            assertPlan((Activity) at[1], (BlockPos) at[2], plan(smith, town, (Long) at[0], WeatherKind.CLEAR), "t=" + at[0]);
        }
    }

    /**
     * A visit happens only if the town has the named anchor within its radius; otherwise the elf
     * keeps the block's work activity, so a townless elf forges through both its midday and
     * evening outings.
     */
    @Test
    void visitsNeedTheirAnchorWithinTheTownRadius() {
        ElfRecord townless = elf(ElfProfession.TOOLSMITH, "high_elf_smith", null);
        assertPlan(Activity.TEND_FORGE, JOB, plan(townless, null, 5250, WeatherKind.CLEAR), "no town, midday");
        assertPlan(Activity.TEND_FORGE, JOB, plan(townless, null, 11500, WeatherKind.CLEAR), "no town, evening");

        TownRecord town = new TownRecord(UUID.randomUUID(), HOME);
        // 200 blocks from the centre is beyond the town radius, so the tavern is ignored.
        town.putAnchor("tavern", HOME.offset(200, 0, 0));
        ElfRecord smith = elf(ElfProfession.TOOLSMITH, "high_elf_smith", town);
        assertEquals(Activity.TEND_FORGE, plan(smith, town, 11500, WeatherKind.CLEAR).activity(), "tavern too far");

        ElfRecord librarian = elf(ElfProfession.LIBRARIAN, "high_elf_librarian", town);
        for (long t : new long[]{2250, 5250, 7250, 11500}) {
            assertPlan(Activity.WORK_JOB, JOB, plan(librarian, town, t, WeatherKind.CLEAR), "librarian, no anchors, t=" + t);
        }
        BlockPos shrine = new BlockPos(10, 64, 0);
        BlockPos library = new BlockPos(0, 64, 10);
        town.putAnchor("shrine", shrine);
        town.putAnchor("library", library);
        // The shrine visit covers 2000 but not 2500, and the library visit covers 7999 but not
        // 8000, so each pair brackets the end of a window.
        assertPlan(Activity.VISIT, shrine, plan(librarian, town, 2000, WeatherKind.CLEAR), "librarian shrine");
        assertPlan(Activity.WORK_JOB, JOB, plan(librarian, town, 2500, WeatherKind.CLEAR), "librarian back");
        assertPlan(Activity.VISIT, library, plan(librarian, town, 7999, WeatherKind.CLEAR), "librarian library");
        assertPlan(Activity.WORK_JOB, JOB, plan(librarian, town, 8000, WeatherKind.CLEAR), "librarian back");
        assertEquals(Activity.TEND_FORGE, plan(smith, town, 2250, WeatherKind.CLEAR).activity(), "smith skips the shrine");
        assertEquals(Activity.TEND_FORGE, plan(smith, town, 7250, WeatherKind.CLEAR).activity(), "smith skips the library");
        // The cleric visiting at 2250 and the cartographer at 7250 show that those trades carry
        // outings at these times, while the butcher stays at work at 2250.
        assertEquals(Activity.VISIT, plan(elf(ElfProfession.CLERIC, "high_elf_cleric", town), town, 2250,
                WeatherKind.CLEAR).activity());
        assertEquals(Activity.VISIT, plan(elf(ElfProfession.CARTOGRAPHER, "high_elf_cartographer", town), town, 7250,
                WeatherKind.CLEAR).activity());
        assertEquals(Activity.WORK_JOB, plan(elf(ElfProfession.BUTCHER, "high_elf_butcher", town), town, 2250,
                WeatherKind.CLEAR).activity());
    }

    /**
     * Each shop spec id has a template named high_elf_ plus that id, and the librarian template is
     * checked on its own; both null and an unknown id return the very same object as
     * high_elf_smith.
     */
    @Test
    void everyTradeHasItsTemplateAndUnknownIdsFallBackToTheSmith() {
        for (ProfessionShops.Spec spec : ProfessionShops.all().values()) {
            assertEquals("high_elf_" + spec.id(), ScheduleTemplates.byIdOrDefault("high_elf_" + spec.id()).id());
        }
        assertEquals("high_elf_librarian", ScheduleTemplates.byIdOrDefault("high_elf_librarian").id());
        assertSame(ScheduleTemplates.byIdOrDefault("high_elf_smith"), ScheduleTemplates.byIdOrDefault(null));
        assertSame(ScheduleTemplates.byIdOrDefault("high_elf_smith"), ScheduleTemplates.byIdOrDefault("no_such_day"));
    }

    /**
     * Townless guards patrol at home: the day shift patrols from 23000 through 12999 and idles
     * from 13000, rain does not stop it, and the night shift is idle and patrolling at the
     * opposite times.
     */
    @Test
    void guardShiftsAreInverse() {
        ElfRecord day = elf(ElfProfession.GUARD, "high_elf_guard_day", null);
        ElfRecord night = elf(ElfProfession.GUARD, "high_elf_guard_night", null);
        assertPlan(Activity.PATROL, HOME, plan(day, null, 23000, WeatherKind.CLEAR), "day shift at dawn");
        assertPlan(Activity.PATROL, HOME, plan(day, null, 12999, WeatherKind.RAIN), "day shift at dusk");
        assertPlan(Activity.IDLE, HOME, plan(day, null, 13000, WeatherKind.CLEAR), "day shift at night");
        assertEquals(Activity.IDLE, plan(night, null, 6000, WeatherKind.CLEAR).activity());
        assertEquals(Activity.PATROL, plan(night, null, 18000, WeatherKind.CLEAR).activity());
    }

    /**
     * In the morning rain cancels the well visit and the forge takes its place, and in the
     * afternoon rain or thunder sends the elf to its bed as SEEK_SHELTER instead of on an outing.
     * A clear afternoon keeps the smith at the forge, and the evening tavern visit survives rain
     * because the tavern counts as shelter.
     */
    @Test
    void rainKeepsElvesFromTheirOutingsAndSendsThemHomeInTheAfternoon() {
        TownRecord town = new TownRecord(UUID.randomUUID(), HOME);
        BlockPos tavern = new BlockPos(0, 64, -10);
        town.putAnchor("well", new BlockPos(-10, 64, 0));
        town.putAnchor("tavern", tavern);
        town.putAnchor("library", new BlockPos(0, 64, 10));
        ElfRecord smith = elf(ElfProfession.WEAPONSMITH, "high_elf_smith", town);
        ElfRecord librarian = elf(ElfProfession.LIBRARIAN, "high_elf_librarian", town);
        assertPlan(Activity.TEND_FORGE, JOB, plan(smith, town, 5250, WeatherKind.RAIN), "no well in the rain");
        assertPlan(Activity.SEEK_SHELTER, BED, plan(smith, town, 7000, WeatherKind.THUNDER), "afternoon storm");
        assertPlan(Activity.SEEK_SHELTER, BED, plan(librarian, town, 7250, WeatherKind.RAIN), "no library in the rain");
        assertPlan(Activity.TEND_FORGE, JOB, plan(smith, town, 7000, WeatherKind.CLEAR), "clear afternoon");
        assertPlan(Activity.VISIT, tavern, plan(smith, town, 11500, WeatherKind.RAIN), "the tavern is shelter");
        // SEEK_SHELTER reaches the elf's state as GO_HOME.
        assertEquals(ElfState.GO_HOME, Activity.SEEK_SHELTER.elfState());
    }

    /**
     * An ambient context has no entity, so reactive returns null even for the smith's own
     * template.
     */
    @Test
    void reactiveRulesNeedALoadedElf() {
        ElfRecord smith = elf(ElfProfession.WEAPONSMITH, "high_elf_smith", null);
        ScheduleTemplate template = ScheduleTemplates.byIdOrDefault("high_elf_smith");
        assertNull(SchedulePlanner.reactive(template, Activity.TEND_FORGE,
                EvalContext.ambient(3000, WeatherKind.CLEAR, smith, null)));
        // A local variant is passed over without the entity, and the next one is taken.
        ScheduleTemplate mixed = new ScheduleTemplate("mixed", List.of(new TimeBlock(0, Activity.IDLE,
                AnchorRef.HOME, List.of(
                        new TimeBlock.Variant(new Condition.PlayerWithin(4.0), Activity.GREET, AnchorRef.HOME),
                        new TimeBlock.Variant(new Condition.Weather(WeatherKind.CLEAR), Activity.TEND_FORGE,
                                AnchorRef.JOB_SITE)))), List.of());
        // The single block from tick 0 defaults to IDLE at home; the player check needs the entity
        // and is skipped, so the clear-weather variant wins and gives TEND_FORGE at the job site.
        assertPlan(Activity.TEND_FORGE, JOB, SchedulePlanner.plan(mixed, smith,
                EvalContext.ambient(100, WeatherKind.CLEAR, smith, null)), "ambient");
    }

    /**
     * The librarian template has to come back equal after an encode and parse through NbtOps.
     */
    @Test
    void templateCodecRoundTripsAndRejectsUnknownText() {
        ScheduleTemplate librarian = ScheduleTemplates.byIdOrDefault("high_elf_librarian");
        ScheduleTemplate back = ScheduleTemplate.CODEC.parse(NbtOps.INSTANCE,
                ScheduleTemplate.CODEC.encodeStart(NbtOps.INSTANCE, librarian).getOrThrow()).getOrThrow();
        assertEquals(librarian, back);
        // Conditions and anchor refs are read from plain strings, and an unrecognised one fails
        // the parse instead of being dropped.
        assertTrue(Condition.CODEC.parse(NbtOps.INSTANCE, NbtOps.INSTANCE.createString("moon_phase:full")).isError());
        assertTrue(AnchorRef.CODEC.parse(NbtOps.INSTANCE, NbtOps.INSTANCE.createString("attic")).isError());
    }
}
