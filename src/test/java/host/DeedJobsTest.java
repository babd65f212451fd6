/*
 * Drives the mod through ConsoleHost the way a player would, sending give, use, tp, break, inv and
 * slash commands and comparing the text the host returns. Most tests found a town at 0, 64, 0
 * through town(). They then cover the town and anchor commands, each deed's refusals, the town
 * center deed's spacing and pillar rules, settling outside the overworld, breaking the pillar, the
 * trade office book, and the debug spawner and blaster. Where the console is bypassed, playerIn
 * and use build a player in a chosen dimension and call Item.useOn directly, with results read
 * through lastMessage.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.debug.BuildingBlasterItem;
import com.soldelio.elves.debug.CitySpawnerItem;
import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.item.ElvenDeedItem;
import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.structure.PlacementRules;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The town commands, the deeds' refusals, the rune pillar and the developer tools, run as a user does. */
class DeedJobsTest {
    @TempDir
    Path world;

    /**
     * Concatenates the host's output for each line in order, so one call can replay a setup
     * sequence; callers often ignore the text.
     */
    private static String run(ConsoleHost host, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host.run(line));
        return out.toString();
    }

    /** A world with a town centered at 0, 64, 0. */
    private ConsoleHost town() {
        ConsoleHost host = new ConsoleHost(world);
        // Clicking the ground block at y 63 puts the center on top of it at 0, 64, 0.
        run(host, "give jrhelves:town_center_deed", "use 0 63 0");
        return host;
    }

    /** A level of its own in {@code dimension}, the mod loaded first, with a player standing at {@code at}. */
    private ServerPlayer playerIn(ResourceKey<Level> dimension, BlockPos at) {
        // This host is built only so the mod gets loaded; the level gets a separate directory of
        // its own.
        new ConsoleHost(world.resolve("host"));
        ServerLevel level = new ServerLevel(null, dimension, world.resolve("level"));
        ServerPlayer player = new ServerPlayer(level, "Builder");
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(player);
        return player;
    }

    /** Uses {@code item} on the top face of {@code clicked}, held by {@code player}. */
    private static InteractionResult use(ServerPlayer player, Item item, BlockPos clicked) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // Aims at the center of the block's top face, the way a click from above lands.
        BlockHitResult hit = new BlockHitResult(
                new Vec3(clicked.getX() + 0.5, clicked.getY() + 1.0, clicked.getZ() + 0.5), Direction.UP, clicked, false);
        return item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    private static String lastMessage(ServerPlayer player) {
        // Reads the newest chat message the player received.
        return player.messages().get(player.messages().size() - 1).getString();
    }

    @Test
    void theTownCommandsMoveTheCenterSetAnchorsAndTeleport() {
        ConsoleHost host = town();
        // The farmer shop north of the center gives the town its one shop and its one resident,
        // which info and diag report later.
        run(host, "tp 0 64 -10", "give jrhelves:farmer_shop_deed", "use 0 63 -20", "tp 10 64 10");
        // Moves the center to the player's own position.
        assertEquals("Town center moved to 10, 64, 10.\n", host.run("/jrhelves town center"));
        assertEquals("Anchor 'gate' = 10, 64, 10 (0.0 from center; present within R=128).\n",
                host.run("/jrhelves anchor add gate"));
        String info = host.run("/jrhelves town info");
        assertTrue(info.contains("center: 10, 64, 10") && info.contains("shops:  1")
                && info.contains("    gate @ 10, 64, 10  (0.0 from center, R=128)\n"), info);
        assertEquals("Anchor 'gate' removed.\n", host.run("/jrhelves anchor remove gate"));
        // A second removal finds nothing and says so.
        assertEquals("No anchor named 'gate' in this town.\n", host.run("/jrhelves anchor remove gate"));

        host.run("tp 300 64 300");
        assertEquals("Teleported to 10, 64, 10.\n", host.run("/elventown tp"));
        assertTrue(host.run("/jrhelves town info").contains("(you: 1.0 blocks away)"));
        host.run("tp 300 64 300");
        assertEquals("Teleported to 10, 64, 10.\n", host.run("/elventown tp nearest"));
        // This world never seeded a natural town, so that teleport target is refused.
        assertTrue(host.run("/elventown tp natural").startsWith("The natural elven town has not been seeded yet"));
        String diag = host.run("/jrhelves diag town");
        assertTrue(diag.contains("members=1 (guards=0, residents=1)  memberShops=1") && diag.contains(" prof=FARMER "),
                diag);
    }

    /**
     * Each row gives the deed id, whether it needs an existing town, and the refusal for a second
     * copy placed beside the first.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "deed_office_deed | false | This town already has a deed office.",
            "recruitment_office_deed | true | This town already has a recruitment office.",
            "trade_office_deed | true | This town already has a trade office.",
            "farmer_shop_deed | false | " + PlacementClearance.TOO_CLOSE_MESSAGE,
            "deed_shop | false | " + PlacementClearance.TOO_CLOSE_MESSAGE,
            "librarian_shop_deed | false | " + PlacementClearance.TOO_CLOSE_MESSAGE,
            "library_deed | true | This town already has a library.",
            "well_deed | true | This town already has a well.",
            "fort_deed | false | " + PlacementClearance.TOO_CLOSE_MESSAGE,
            "guard_tower_deed | false | " + PlacementClearance.TOO_CLOSE_MESSAGE})
    void everyDeedRefusesABlockedCrowdedRepeatedOrTownlessSite(String deed, boolean needsTown, String again) {
        ConsoleHost host = town();
        // A log inside the site north of the click.
        run(host, "tp 60 64 10", "give minecraft:oak_log", "use 60 63 -3", "give jrhelves:" + deed + " 5");
        assertEquals(PlacementRules.OBSTRUCTED_MESSAGE + "\n", host.run("use 60 63 0"));
        // A site reaching over the rune pillar.
        host.run("tp 0 64 13");
        // From z 13, a click at z 3 lays a site across the pillar column at 0, 0.
        assertEquals(PlacementClearance.TOO_CLOSE_MESSAGE + "\n", host.run("use 0 63 3"));
        run(host, "tp 0 64 -10", "use 0 63 -20");
        // The first copy at z -20 succeeds, so one placed 2 blocks north meets either the
        // one-per-town rule or the clearance rule.
        assertEquals(again + "\n", host.run("use 0 63 -22"));
        host.run("tp 500 64 510");
        // Far outside any town at 500, 500, only the deeds that need a town give the
        // requires-center refusal.
        assertEquals(needsTown, host.run("use 500 63 500").equals(DeedPlacementPolicy.requiresCenterMessage() + "\n"));
        // Of the 5 given, the successful placement at z -20 used one. Deeds that need no town also
        // used one at 500, 500, leaving 3; the others leave 4.
        assertEquals("0: " + (needsTown ? 4 : 3) + " jrhelves:" + deed + " (in hand)\n", host.run("inv"));
    }

    @Test
    void theTownCenterDeedRefusesANearTownOrABlockedPillarAndStonesStackedByHandFoundATown() {
        ConsoleHost host = town();
        run(host, "give jrhelves:town_center_deed 2", "tp 500 64 500");
        // 500, 500 lies about 707 blocks from 0, 0, short of the 1024-block spacing.
        assertEquals("Too close to an existing elven town -- nearest center 707 blocks away; need 1024.\n",
                host.run("use 500 63 500"));
        // At x 1100 the spacing passes, and the log sits in the pillar column.
        run(host, "tp 1100 64 0", "give minecraft:oak_log", "use 1100 64 0", "give jrhelves:town_center_deed");
        assertEquals("The rune pillar needs three clear blocks above the ground here.\n", host.run("use 1100 63 0"));
        assertEquals("0: 1 jrhelves:town_center_deed (in hand)\n", host.run("inv"));

        // Two stones stacked by hand at 1100, 64 to 65, 4 do not found a town yet; the third, at y
        // 66, founds one at 1100, 64, 4.
        run(host, "give jrhelves:rune_stone 3", "use 1100 63 4", "use 1100 64 4");
        assertTrue(host.run("/elventown locate").startsWith("Nearest elven town: 0, 64, 0"));
        host.run("use 1100 65 4");
        assertTrue(host.run("/elventown locate").startsWith("Nearest elven town: 1100, 64, 4"));
    }

    @Test
    void noDeedOrPillarSettlesOutsideTheOverworld() {
        ResourceKey<Level> nether = ResourceKey.create(Registries.DIMENSION,
                Identifier.fromNamespaceAndPath("minecraft", "the_nether"));
        ServerPlayer player = playerIn(nether, new BlockPos(0, 64, 10));
        ServerLevel level = (ServerLevel) player.level();
        int deeds = 0;
        // Every registered ElvenDeedItem must fail here with the surface-world message, and the
        // count of such items is pinned at 23.
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof ElvenDeedItem)) continue;
            deeds++;
            assertEquals(InteractionResult.FAIL, use(player, item, new BlockPos(0, 63, 0)), item.toString());
            assertEquals("The elves will not settle here -- their towns take root only in the surface world.",
                    lastMessage(player));
        }
        assertEquals(23, deeds);
        // Stacking three rune stones directly, with update flags 3, still founds no town and grows
        // nothing beside the column.
        for (int y = 64; y <= 66; y++) level.setBlock(new BlockPos(0, y, 0), ModBlocks.RUNE_STONE.defaultBlockState(), 3);
        assertTrue(TownRegistry.get(level).allTowns().isEmpty());
        assertTrue(level.getBlockState(new BlockPos(0, 64, -1)).isAir());
    }

    @Test
    void breakingAPillarStoneMovesTheCenterToTheFirstShopOrRemovesATownWithNone() {
        ConsoleHost host = town();
        run(host, "tp 0 64 10", "give jrhelves:farmer_shop_deed", "use 0 63 20");
        // Breaking one stone of a pillar whose town has a shop moves the center to -5, 64, 20, and
        // the town_center anchor moves with it.
        assertEquals("Broke jrhelves:rune_stone.\n", host.run("break 0 65 0"));
        String info = host.run("/jrhelves town info");
        assertTrue(info.contains("  center: -5, 64, 20 ") && info.contains("    town_center @ -5, 64, 20 "), info);

        // A second town at 1100 with no shops is removed when one of its stones breaks, so locate
        // finds only the first town.
        run(host, "tp 1100 64 0", "give jrhelves:town_center_deed", "use 1100 63 0", "break 1100 66 0");
        assertTrue(host.run("/elventown locate").startsWith("Nearest elven town: -5, 64, 20 "));
    }

    @Test
    void theTradeOfficeLecternHoldsTheColonyManifest() {
        ConsoleHost host = town();
        run(host, "tp 0 64 -10", "give jrhelves:trade_office_deed", "use 0 63 -20", "tp 0 65 -30");
        // Using the lectern returns the book's text, marked page by page.
        String book = host.run("use 0 65 -32");
        assertTrue(book.startsWith("[Elven Colony Manifest]\n  -- page 1 --\n  ELVEN COLONY MANIFEST\n"), book);
        assertTrue(book.contains("  COLONY TOTAL\n") && book.contains("  VEHICLES FOR SALE\n"), book);
    }

    @Test
    void theCitySpawnerFoundsAWholeTownAndTheBlasterRemovesABuilding() {
        BlockPos center = new BlockPos(0, 63, -200);
        ServerPlayer player = playerIn(Level.OVERWORLD, center.above());
        ServerLevel level = (ServerLevel) player.level();
        assertEquals(InteractionResult.SUCCESS_SERVER,
                use(player, new CitySpawnerItem(new Item.Properties()), center));
        // The spawner reports all 19 buildings placed, including the trade office.
        assertTrue(lastMessage(player).endsWith(
                "-- 19 of 19 buildings placed, isComplete=true, trade office PLACED."), lastMessage(player));

        TownRegistry registry = TownRegistry.get(level);
        TownRecord town = registry.townNear(center);
        int shops = registry.allShops().size();
        int elves = registry.all().size();
        // The shepherd's shop: its door faces north on the plot 80 blocks south of the center.
        BlockPos shepherd = center.offset(0, 2, 85);
        assertEquals(InteractionResult.SUCCESS_SERVER,
                use(player, new BuildingBlasterItem(new Item.Properties()), shepherd));
        assertTrue(lastMessage(player).startsWith("BLASTED 'shepherd_shop': "), lastMessage(player));
        // Both the clicked block and the block below it are cleared.
        assertTrue(level.getBlockState(shepherd).isAir() && level.getBlockState(shepherd.below()).isAir());
        // The blast also drops exactly one shop and one elf from the registry, along with every
        // anchor named after the shepherd shop.
        assertEquals(shops - 1, registry.allShops().size());
        assertEquals(elves - 1, registry.all().size());
        assertTrue(town.namedAnchors().keySet().stream().noneMatch(a -> a.startsWith("shepherd_shop")));
        // Blasting the emptied spot again finds no building and fails.
        assertEquals(InteractionResult.FAIL, use(player, new BuildingBlasterItem(new Item.Properties()), shepherd));
    }

    @Test
    void everyDeedsBillPricesEachBlockItPlaces() {
        new ConsoleHost(world); // loads the mod
        for (String deed : ElvenDeedBills.allIds()) {
            // Both the uncovered list and the freeloaders list must be empty for every deed id in
            // ElvenDeedBills.
            assertTrue(ElvenDeedBills.uncoveredFor(deed).isEmpty(), deed + ": " + ElvenDeedBills.uncoveredFor(deed));
            assertTrue(ElvenDeedBills.freeloadersFor(deed).isEmpty(), deed + ": " + ElvenDeedBills.freeloadersFor(deed));
        }
    }
}
