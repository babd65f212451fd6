/*
 * Drives a ConsoleHost with command lines typed as a player would type them, and checks the text
 * each line prints. Each test starts from the JUnit temporary world directory. Most tests first
 * call town() to found a town at the origin, then teleport, give a deed and use it on a block.
 * idOf reads the id of an entity out of the "entities 40" listing so that later useat, sneakuseat
 * and trade lines can target it. Replies are compared exactly or by substring, so any change to
 * their wording breaks these tests.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Each job run through the host, line by line, as a user types it. */
class JobsTest {
    /**
     * Every ConsoleHost in a test is built on this directory, which lets the save test start a
     * second host on the world the first one stopped.
     */
    @TempDir
    Path world;

    /** Runs the lines and returns everything they printed. */
    private static String run(ConsoleHost host, String... lines) {
        StringBuilder out = new StringBuilder();
        // Lines run in order on the same host, so the held item, the position and any open
        // container carry over from one line to the next; the replies are joined in that order.
        for (String line : lines) out.append(host.run(line));
        return out.toString();
    }

    /** The id of the first entity within 40 blocks whose {@code entities} line contains {@code text}. */
    private static String idOf(ConsoleHost host, String text) {
        // The (?m) flag lets ^ match at each line start, so this finds a line that begins with
        // digits and a space and later contains the text; group 1 holds those digits.
        // Pattern.quote keeps characters such as ':' or '.' in the text literal.
        Matcher m = Pattern.compile("(?m)^(\\d+) .*" + Pattern.quote(text)).matcher(host.run("entities 40"));
        assertTrue(m.find(), "no entity showing " + text);
        return m.group(1);
    }

    /** A world with a town centered at 0, 64, 0. */
    private ConsoleHost town() {
        ConsoleHost host = new ConsoleHost(world);
        // Using the deed on the block at y 63 founds the town one block above it, at 0, 64, 0,
        // which is the center the first test asserts.
        run(host, "give jrhelves:town_center_deed", "use 0 63 0");
        return host;
    }

    @Test
    void theTownCenterDeedFoundsATownThatTheCommandsReport() {
        ConsoleHost host = new ConsoleHost(world);
        // Both commands are checked before the deed is used, so it is the founding that changes
        // their replies.
        assertEquals("No elven towns exist yet.\n", host.run("/elventown locate"));
        assertEquals("No towns exist yet (place a shop deed first).\n", host.run("/jrhelves town info"));
        assertEquals("Holding 1 jrhelves:town_center_deed.\n", host.run("give jrhelves:town_center_deed"));
        assertEquals("An elven town is founded -- its rune pillar stands as the center.\n", host.run("use 0 63 0"));
        String info = host.run("/jrhelves town info");
        assertTrue(info.startsWith("Town ") && info.contains("center: 0, 64, 0")
                && info.contains("town_center @ 0, 64, 0  (0.0 from center, R=128)"), info);
        // The three-block column from y 64 to 66 above the center lists only rune stones, three of
        // them.
        assertEquals("3 jrhelves:rune_stone\n", host.run("look 0 64 0 0 66 0"));
        assertTrue(host.run("/elventown locate").startsWith("Nearest elven town: 0, 64, 0"));
        // The deed is used up by founding the town.
        assertEquals("The inventory is empty.\n", host.run("inv"));
    }

    @Test
    void theWorldIsSavedOnStopAndLoadedOnTheNextStart() {
        ConsoleHost first = town();
        run(first, "tp 20 64 0", "give jrhelves:farmer_shop_deed", "use 30 63 0");
        String town = first.run("/jrhelves town info");
        String shop = first.run("look 20 63 -10 40 75 10");
        // The leading numeric id is stripped so that only the rest of the line, such as the name
        // and position, is compared across the restart.
        String elf = first.run("entities 30").replaceFirst("^\\d+", "");
        assertEquals("Saved.\n", first.run("stop"));

        ConsoleHost second = new ConsoleHost(world);
        // The second host stands where the first one listed entities, so "entities 30" covers the
        // same area.
        second.run("tp 20 64 0");
        assertEquals(town, second.run("/jrhelves town info"));
        assertEquals(shop, second.run("look 20 63 -10 40 75 10"));
        assertEquals(elf, second.run("entities 30").replaceFirst("^\\d+", ""));
    }

    /**
     * Each row gives the deed item's path, the smooth quartz count expected in the floor scan, and
     * the exact reply to using the deed.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "deed_office_deed | 289 | Deed Office established -- the Elven Architect unrolls his plans.",
            "recruitment_office_deed | 121 | Recruitment Office established -- the recruiter posts the notices.",
            "trade_office_deed | 441 | Elven Trade Office established -- the Expedition Master takes up the ledger.",
            "farmer_shop_deed | 121 | Elven Farmer's shop established.",
            "deed_shop | 225 | Elven General Smithy established -- its three smiths take up their forges.",
            "librarian_shop_deed | 121 | Elven Librarian's Study established.",
            "library_deed | 225 | Elven Library raised -- the town's reading anchor is set.",
            "well_deed | 25 | Elven Well raised -- the town's midday anchor is set.",
            "tavern_deed | 169 | Elven Tavern raised -- the town's evening anchor is set.",
            "shrine_deed | 49 | Elven Shrine raised -- the town's worship anchor is set.",
            "theater_deed | 625 | Elven Theater raised -- the stage is set for the town's matinee.",
            "fort_deed | 1089 | Elven Fort raised -- its 4 guards take up their posts.",
            "guard_tower_deed | 81 | Elven Guard Tower raised -- its 2 guards take up their posts.",
            "large_guard_tower_deed | 169 | Elven Large Guard Tower raised -- its 3 guards take up their posts."})
    void eachDeedRaisesItsBuildingOnItsFloor(String deed, int floor, String reply) {
        ConsoleHost host = town();
        // The player is moved toward the building site at z -20 before the deed is used there.
        run(host, "tp 0 64 -10", "give jrhelves:" + deed);
        assertEquals(reply + "\n", host.run("use 0 63 -20"));
        // The scan covers x -20 to 20 and z -60 to -20 at y 64, which is 41 x 41 = 1681 blocks,
        // enough for the largest floor of 1089 (the fort).
        assertTrue(host.run("look -20 64 -60 20 64 -20").contains(floor + " minecraft:smooth_quartz\n"));
        assertEquals("The inventory is empty.\n", host.run("inv"));
    }

    @Test
    void theDeedOfficeCatalogIsReadOnItsLecternAndTheArchitectBrowsesIt() {
        ConsoleHost host = town();
        run(host, "give jrhelves:deed_office_deed", "use 0 63 20", "tp 0 65 28");
        // The reply to using the lectern at 0 65 30 is the catalog book's text, page by page.
        String book = host.run("use 0 65 30");
        assertTrue(book.startsWith("[Elven Deed Office Catalog]\n  -- page 1 --\n  ELVEN DEED OFFICE CATALOG\n"), book);
        assertTrue(book.contains("  Elven Town Center Deed\n  \n  9 Emerald Blocks\n"), book);
        String architect = idOf(host, "high_elf_blacksmith");
        // Each sneak-use changes what the architect offers. The loop repeats it until the reply
        // names the Elven Well Deed, and the uses that follow act on that entry.
        while (!host.run("sneakuseat " + architect).startsWith("Elven Well Deed: ")) { }
        run(host, "useat " + architect, "tick 20");
        // The office's vault chest stands empty, so the purchase is refused with what is missing.
        assertEquals("The vault is short of 33 Quartz Blocks, 1 Timber, 1 Coal Blocks.\n", host.run("useat " + architect));
        // The vault chest at -7 65 35 opens with nothing listed, which matches the refusal above.
        assertEquals("[Chest]\n", host.run("use -7 65 35"));
        // Each put moves the held stack into the chest opened last, here the vault. The oak log
        // covers the Timber, and the second coal block is one more than was asked for.
        run(host, "give minecraft:quartz_block 33", "put", "give minecraft:oak_log", "put", "give minecraft:coal_block 2");
        assertEquals("Put 2 minecraft:coal_block in.\n", host.run("put"));
        run(host, "useat " + architect, "tick 20");
        assertEquals("Sold: Elven Well Deed, paid from the vault.\n", host.run("useat " + architect));
        // After the sale only the spare coal block is left, so the price taken was 33 quartz
        // blocks, 1 log and 1 coal block.
        assertEquals("[Chest]\n  1 minecraft:coal_block\n", host.run("use -7 65 35"));
        assertEquals("0: 1 jrhelves:well_deed (in hand)\n", host.run("inv"));
    }

    @Test
    void theRecruiterSellsEggsAndTheExpeditionMasterNamesTheColonyStores() {
        ConsoleHost host = town();
        run(host, "tp 0 64 -10", "give jrhelves:recruitment_office_deed", "use 0 63 -20",
                "give minecraft:emerald_block 24");
        String eggs = host.run("useat " + idOf(host, "high_elf_blacksmith"));
        // The 24 emerald blocks given earlier exactly match offer 14's price.
        assertTrue(eggs.contains("  14. 24 minecraft:emerald_block -> 1 jrhelves:high_elf_guard_spawn_egg\n"), eggs);
        assertEquals("Got 1 jrhelves:high_elf_guard_spawn_egg.\n", host.run("trade 14"));
        // The first trade spent all the emerald blocks in hand, so the same offer is refused the
        // second time.
        assertEquals("Trade 14 not taken: the payment is short or the offer sold out.\n", host.run("trade 14"));

        run(host, "tp -60 64 0", "give jrhelves:trade_office_deed", "use -60 63 -10", "give minecraft:stick");
        String master = idOf(host, "high_elf_blacksmith");
        // With the vault still empty, the master reports no stores gathered and lists what is
        // missing.
        assertTrue(host.run("useat " + master).startsWith("Colony stores: 0%. Still needed: "));
    }

    @Test
    void aShopElfWorksByDayAndSleepsInItsBedAtNight() {
        ConsoleHost host = town();
        run(host, "tp 20 64 0", "give jrhelves:farmer_shop_deed", "use 30 63 0", "tp 35 64 -10", "tick 1000");
        // After 1000 ticks the farmer elf's schedule is in its WORK state.
        assertTrue(host.run("/jrhelves diag").contains("schedState=WORK  plan=WORK_JOB@"));
        host.run("tick 12500");
        String night = host.run("/jrhelves diag");
        // After a further 12500 ticks the plan is SLEEP at block 39, 65, -3.
        assertTrue(night.contains("schedState=SLEEP  plan=SLEEP@(39,65,-3)"), night);
        // The elf is listed at 39.5 and -2.5, the centers of blocks x 39 and z -3 (for example -3
        // + 0.5 = -2.5), that is, on its sleep target.
        assertTrue(host.run("entities 16").contains("\"High Elf\" at 39.5, 65.6, -2.5\n"));
    }

    @Test
    void theTheaterCastsTheResidentsForTheEveningShow() {
        ConsoleHost host = town();
        // A theater and two shops are raised around the center; after 10600 ticks the player moves
        // next to the theater, where diag is read.
        run(host, "tp 0 64 20", "give jrhelves:theater_deed", "use 0 63 40",
                "tp 20 64 0", "give jrhelves:farmer_shop_deed", "use 25 63 0",
                "tp -20 64 0", "give jrhelves:cleric_shop_deed", "use -25 63 0",
                "tp 0 64 15", "tick 10600", "tp 0 65 50");
        String actor = host.run("/jrhelves diag");
        assertTrue(actor.contains("goal PerformGoal (RUNNING)") && actor.contains("troupe=PERFORMING"), actor);
    }

    @Test
    void aNaturalTownSeedsItselfNearTheSpawnOfANewWorld() {
        ConsoleHost host = new ConsoleHost(world);
        // Before any tick has run, the startup seeding reports that it has not run yet.
        assertTrue(host.run("/elventown natural").contains("  startup:  (not run yet)\n"));
        host.run("tick 300");
        String natural = host.run("/elventown natural");
        assertTrue(natural.startsWith("The natural elven town is at "), natural);
        // Once seeded, locate names the natural town as the nearest one, with the same coordinates
        // and the same rest of the line.
        assertEquals(natural.replace("The natural elven town is at", "Nearest elven town:"),
                host.run("/elventown locate"));
        assertTrue(host.run("/elventown tp natural").startsWith("Teleported to "));
        // The teleport to the natural town puts an architect selling deeds within 40 blocks.
        assertTrue(host.run("entities 40").contains("\"Elven Architect -- selling: "));
    }

    @Test
    void aShipSailsTheDeepWaterAndAWagonDrivesOnLand() {
        ConsoleHost host = new ConsoleHost(world);
        run(host, "tp 90 64 -2", "give jrhelves:ship", "use 90 63 0");
        String ship = idOf(host, "jrhelves:ship");
        // Using the ship prints nothing, and the drive lines that follow report the player riding.
        assertEquals("", host.run("useat " + ship));
        // Driving W for 40 takes the ship from z 0 to between 10.0 and 29.9 while x stays in the
        // 90s and y at 63.0. In Minecraft +z is south.
        assertTrue(host.run("drive W 40").matches("Riding at 9\\d\\.\\d, 63\\.0, [12]\\d\\.\\d, facing south\\.\n"));
        // A turns the ship, after which it faces east.
        assertTrue(host.run("drive A 20").endsWith("facing east.\n"));

        run(host, "tp 0 64 0", "give jrhelves:wagon", "use 0 63 5");
        String wagon = idOf(host, "jrhelves:wagon");
        host.run("useat " + wagon);
        // The wagon rides at y 64.0 on land; W moves it south from z 5 to at least z 10.0.
        assertTrue(host.run("drive W 40").matches("Riding at [\\d.]+, 64\\.0, [1-9]\\d\\.\\d, facing south\\.\n"));
        // Sneak-using the wagon opens its cargo hold instead of mounting it.
        assertTrue(host.run("sneakuseat " + wagon).contains("[Wagon Cargo]\n"));
    }
}
