package com.soldelio.elves.town.schedule;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.structure.ProfessionShops;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shipped schedule days, by id: {@code high_elf_smith} (the default), {@code high_elf_librarian},
 * {@code high_elf_<shop id>} for each of {@link ProfessionShops}, and the guards'
 * {@code high_elf_guard_day} and {@code high_elf_guard_night}.
 *
 * <p>A working day: work from 23000, a visit to the well at 5000-5500, the afternoon from 6000
 * (free time, see {@link TownDay}), the tavern at 11000, home at 12000 and asleep at 13000. The
 * librarian and the cleric also go to the shrine at 2000-2500; the librarian and the cartographer
 * to the library at 7000-8000. A visit needs its anchor in the town, else the elf keeps working.
 * Rain keeps the elves from the daytime visits, and sends them home for the afternoon.
 */
public final class ScheduleTemplates {

    /** The template for a missing or unknown id. */
    public static final String DEFAULT_ID = "high_elf_smith";

    /** A player this near a loaded elf is greeted (the greet goal's own radius). */
    private static final double GREET_RADIUS = 6.0;

    private static final Condition RAIN = new Condition.Weather(WeatherKind.RAIN);
    private static final TimeBlock.Variant SHELTER =
            new TimeBlock.Variant(RAIN, Activity.SEEK_SHELTER, AnchorRef.BED);
    /** Greet a near player while at work or looking for work; a visit keeps the elf's gaze. */
    private static final ReactiveRule GREET = new ReactiveRule(new Condition.PlayerWithin(GREET_RADIUS),
            Activity.GREET, List.of(Activity.TEND_FORGE, Activity.WORK_JOB, Activity.SEEK));

    private static final Map<String, ScheduleTemplate> BY_ID = new HashMap<>();

    static {
        add(workday(DEFAULT_ID, Activity.TEND_FORGE, false, false));
        add(workday("high_elf_librarian", Activity.WORK_JOB, true, true));
        for (ProfessionShops.Spec spec : ProfessionShops.all().values()) {
            add(workday("high_elf_" + spec.id(), Activity.WORK_JOB,
                    spec.profession() == ElfProfession.CLERIC,
                    spec.profession() == ElfProfession.CARTOGRAPHER));
        }
        add(guardShift("high_elf_guard_day", 23000, 13000));
        add(guardShift("high_elf_guard_night", 13000, 23000));
    }

    private ScheduleTemplates() {}

    /** The template with this id, or the smith's day when the id is null or unknown. */
    public static ScheduleTemplate byIdOrDefault(String id) {
        ScheduleTemplate template = id == null ? null : BY_ID.get(id);
        return template != null ? template : BY_ID.get(DEFAULT_ID);
    }

    private static void add(ScheduleTemplate template) {
        BY_ID.put(template.id(), template);
    }

    private static ScheduleTemplate workday(String id, Activity work, boolean shrine, boolean library) {
        List<TimeBlock> blocks = new ArrayList<>();
        blocks.add(new TimeBlock(23000, work, AnchorRef.JOB_SITE));
        if (shrine) {
            blocks.add(visit(2000, work, stayAtWork(work), "shrine"));
            blocks.add(new TimeBlock(2500, work, AnchorRef.JOB_SITE));
        }
        blocks.add(visit(5000, work, stayAtWork(work), "well"));
        blocks.add(new TimeBlock(5500, work, AnchorRef.JOB_SITE));
        blocks.add(new TimeBlock(6000, work, AnchorRef.JOB_SITE, List.of(SHELTER)));
        if (library) {
            blocks.add(visit(7000, work, SHELTER, "library"));
            blocks.add(new TimeBlock(8000, work, AnchorRef.JOB_SITE, List.of(SHELTER)));
        }
        // The tavern is the shelter itself, so the evening visit holds in the rain too.
        blocks.add(new TimeBlock(11000, work, AnchorRef.JOB_SITE, List.of(visitVariant("tavern"))));
        blocks.add(new TimeBlock(12000, Activity.GO_HOME, AnchorRef.BED));
        blocks.add(new TimeBlock(13000, Activity.SLEEP, AnchorRef.BED));
        return new ScheduleTemplate(id, blocks, List.of(GREET));
    }

    /** Work, turned into a visit to the town's {@code anchor} when present; {@code rain} comes first. */
    private static TimeBlock visit(int start, Activity work, TimeBlock.Variant rain, String anchor) {
        return new TimeBlock(start, work, AnchorRef.JOB_SITE, List.of(rain, visitVariant(anchor)));
    }

    private static TimeBlock.Variant visitVariant(String anchor) {
        return new TimeBlock.Variant(new Condition.AnchorPresent(anchor), Activity.VISIT, AnchorRef.named(anchor));
    }

    private static TimeBlock.Variant stayAtWork(Activity work) {
        return new TimeBlock.Variant(RAIN, work, AnchorRef.JOB_SITE);
    }

    /** On patrol from {@code patrolFrom}, resting at the rally point from {@code restFrom}. */
    private static ScheduleTemplate guardShift(String id, int patrolFrom, int restFrom) {
        return new ScheduleTemplate(id, List.of(new TimeBlock(patrolFrom, Activity.PATROL, AnchorRef.HOME),
                new TimeBlock(restFrom, Activity.IDLE, AnchorRef.HOME)), List.of());
    }
}
