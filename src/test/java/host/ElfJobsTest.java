package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The elves' own behaviour, run through the host as a user types it. */
class ElfJobsTest {
    /** An {@code entities} line: id, type and position. */
    private static final Pattern ENTITY = Pattern.compile("(?m)^(\\d+) (\\S+) .* at (-?[\\d.]+), -?[\\d.]+, (-?[\\d.]+)$");

    @TempDir
    Path world;

    private static String run(ConsoleHost host, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host.run(line));
        return out.toString();
    }

    /** The id of the first entity within 40 blocks whose {@code entities} line contains {@code text}. */
    private static String idOf(ConsoleHost host, String text) {
        Matcher m = Pattern.compile("(?m)^(\\d+) .*" + Pattern.quote(text)).matcher(host.run("entities 40"));
        assertTrue(m.find(), "no entity showing " + text);
        return m.group(1);
    }

    /** A town centered at 0, 64, 0 with a farmer's shop whose elf works at 35, 65, 2. */
    private ConsoleHost townWithFarmer() {
        ConsoleHost host = new ConsoleHost(world);
        run(host, "give jrhelves:town_center_deed", "use 0 63 0", "tp 20 64 0", "give jrhelves:farmer_shop_deed",
                "use 30 63 0");
        return host;
    }

    /** The entities within {@code r} blocks, as {id, type, x, z}. */
    private static List<String[]> entities(ConsoleHost host, int r) {
        List<String[]> found = new ArrayList<>();
        Matcher m = ENTITY.matcher(host.run("entities " + r));
        while (m.find()) found.add(new String[]{m.group(1), m.group(2), m.group(3), m.group(4)});
        return found;
    }

    private static double distance(String[] a, String[] b) {
        return Math.hypot(Double.parseDouble(a[2]) - Double.parseDouble(b[2]),
                Double.parseDouble(a[3]) - Double.parseDouble(b[3]));
    }

    @Test
    void anEggElfTakesAFreeWorkstationAndBed() {
        ConsoleHost host = townWithFarmer();
        run(host, "give jrhelves:high_elf_farmer_spawn_egg", "use 10 63 10", "tp 10 64 20", "tick 1");
        assertTrue(host.run("/jrhelves diag town").matches("(?s).* prof=FARMER state=\\w+ job=null bed=null .*"));
        host.run("tick 60");
        // Hired on its way to the composter, it keeps the farmer's day, not the smith's.
        assertTrue(host.run("/jrhelves diag").contains(" plan=WORK_JOB@(35,65,2) "));
        host.run("tick 140");
        String town = host.run("/jrhelves diag town");
        assertEquals(2, town.split(" prof=FARMER state=WORK job=\\(35,65,2\\) bed=\\(39,65,-3\\) ", -1).length - 1, town);
    }

    @Test
    void aTradeElfLevelsUpAndKeepsItsLevelAndRowThroughAReload() {
        ConsoleHost first = townWithFarmer();
        run(first, "tp 35 64 -2", "give minecraft:wheat 50");
        String elf = idOf(first, "high_elf_blacksmith");
        Matcher wheat = Pattern.compile("  (\\d)\\. 10 minecraft:wheat -> ").matcher(first.run("useat " + elf));
        assertTrue(wheat.find());
        for (int i = 0; i < 5; i++) assertEquals("Got 1 minecraft:emerald.\n", first.run("trade " + wheat.group(1)));
        // Level 2 comes at 10 xp, with two more offers.
        String screen = first.run("useat " + elf);
        assertEquals(4, screen.lines().filter(l -> l.matches("  \\d\\. .*")).count(), screen);
        String row = first.run("/jrhelves diag").lines().findFirst().orElseThrow().replaceFirst(" id=\\d+", "");
        first.run("stop");

        ConsoleHost second = new ConsoleHost(world);
        run(second, "tp 35 64 -2", "tick 20");
        assertEquals(row, second.run("/jrhelves diag").lines().findFirst().orElseThrow().replaceFirst(" id=\\d+", ""));
        assertEquals(screen, second.run("useat " + idOf(second, "high_elf_blacksmith")));
    }

    @Test
    void aKilledElfLeavesTheLedger() {
        ConsoleHost host = townWithFarmer();
        run(host, "tp 35 64 -2", "tick 20");
        assertTrue(host.run("/jrhelves diag town").contains("members=1 (guards=0, residents=1)"));
        String elf = idOf(host, "high_elf_blacksmith");
        // A bare hand deals 1 a blow; the elf has 20 health and a short grace after each hurt.
        for (int i = 0; i < 20; i++) run(host, "hit " + elf, "tick 10");
        assertEquals("No entities within 40.0 blocks.\n", host.run("entities 40"));
        assertTrue(host.run("/jrhelves diag town").contains("members=0 (guards=0, residents=0)"));
    }

    @Test
    void aTownGuardPatrolsTheTownRingAndAnchorsAndNeverTrades() {
        ConsoleHost host = new ConsoleHost(world);
        run(host, "give jrhelves:town_center_deed", "use 0 63 0", "give jrhelves:well_deed", "use 10 63 10",
                "tp 0 64 -10", "give jrhelves:high_elf_guard_spawn_egg", "use 0 63 -20", "tp 0 64 -15", "tick 100");
        // Eight points 24 blocks around the center, then the well.
        assertTrue(host.run("/jrhelves diag").matches("(?s).* next=wp#\\d/9=.*"));
        String guard = idOf(host, "high_elf_guard");
        assertEquals("", host.run("useat " + guard));
        host.run("tick 300");
        assertTrue(entities(host, 60).stream().anyMatch(e -> e[1].equals("jrhelves:high_elf_guard")
                && Math.abs(Double.parseDouble(e[3]) + 25.5) > 2), "on patrol");
    }

    @Test
    void atNightAZombieGoesForAnElf() {
        ConsoleHost host = new ConsoleHost(world);
        // Far from any settlement, where monsters spawn at night.
        run(host, "tp 0 64 400", "tick 13000", "give jrhelves:high_elf_farmer_spawn_egg", "use 1 63 400");
        boolean caught = false;
        for (int i = 0; i < 150 && !caught; i++) {
            host.run("tick 10");
            List<String[]> all = entities(host, 60);
            for (String[] zombie : all) {
                for (String[] elf : all) {
                    caught |= zombie[1].equals("minecraft:zombie") && elf[1].startsWith("jrhelves:") && distance(zombie, elf) < 2;
                }
            }
        }
        assertTrue(caught, "no zombie reached the elf");
    }

    @Test
    void atNightAGuardKillsTheZombiesThatCome() {
        ConsoleHost host = new ConsoleHost(world);
        run(host, "tp 0 64 400", "give jrhelves:high_elf_guard_spawn_egg", "use 1 63 400", "tick 13000");
        Set<String> seen = new HashSet<>();
        boolean killed = false;
        for (int i = 0; i < 100 && !killed; i++) {
            host.run("tick 20");
            Set<String> zombies = new HashSet<>();
            for (String[] e : entities(host, 120)) if (e[1].equals("minecraft:zombie")) zombies.add(e[0]);
            // Nothing but the guard takes a zombie down, and the player stays near enough to keep it.
            killed = !zombies.containsAll(seen);
            seen.addAll(zombies);
        }
        assertTrue(killed, "zombies seen: " + seen);
    }

    @Test
    void theTownGathersToWatchTheColonyDepartAndGoesBackToWork() {
        ConsoleHost host = townWithFarmer();
        run(host, "tp -60 64 0", "give jrhelves:trade_office_deed", "use -60 63 -10");
        WorldJobsTest.stockTheColonyVault(host);
        run(host, "tp -30 64 0", "tick 40");
        assertEquals("The colony caravan sets out!\n", host.run("useat " + idOf(host, "expedition READY")));
        run(host, "tp 0 64 30", "tick 400");
        String watching = host.run("entities 60");
        // The farmer stands at the gather spot beside the road; the colonists have walked off past the center.
        assertTrue(watching.contains("\"High Elf\" at -7.5, 64.0, -8.5\n"), watching);
        assertEquals(3, watching.split("\"High Elf\" at 38.5, 64.0, 12.5\n", -1).length - 1, watching);
        host.run("tick 1500");
        String after = host.run("entities 60");
        assertTrue(after.contains("\"High Elf\" at ") && !after.contains(" at 38.5, 64.0, 12.5")
                && !after.contains(" at -7.5, 64.0, -8.5"), after);
    }

    @Test
    void theResidentsOutsideTheTroupeWatchTheEveningShow() {
        ConsoleHost host = new ConsoleHost(world);
        run(host, "give jrhelves:town_center_deed", "use 0 63 0", "tp 0 64 20", "give jrhelves:theater_deed",
                "use 0 63 40", "tp 20 64 0", "give jrhelves:farmer_shop_deed", "use 25 63 0",
                "tp -20 64 0", "give jrhelves:cleric_shop_deed", "use -25 63 0",
                "tp 0 64 -20", "give jrhelves:mason_shop_deed", "use 0 63 -25", "tp 0 64 75", "tick 11300");
        // The cast of two, from shops 80 to 105 blocks off, plays on the stage behind the house (z 54 to 61).
        assertEquals(2, entities(host, 30).stream().filter(e -> Double.parseDouble(e[3]) > 52).count());
        host.run("tp 0 65 40");
        String watcher = host.run("/jrhelves diag");
        assertTrue(watcher.contains("goal VisitAnchorGoal (RUNNING)") && watcher.contains("plan=VISIT@(-2,65,46)")
                && watcher.contains("troupe=PERFORMING"), watcher);
        // A player beside the seat does not draw the watcher from it.
        host.run("tp 0 65 45");
        String seated = host.run("entities 5");
        assertEquals(seated, run(host, "tick 100", "entities 5"));
    }
}
