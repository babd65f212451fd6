/*
 * Runs the world's longer processes and the client's registration through ConsoleHost. Covered are
 * the natural town's startup seed with its fallback to exploration, a colony expedition that
 * founds a second town, a ship's hold surviving a save and a break, renderers and the wagon
 * screen, and translated names and creative tab contents. run and idOf work as in JobsTest.
 * tickUntilLocateLeaves waits on wall-clock time rather than a tick count. stockTheColonyVault
 * fills the trade office's vault by hand, a stack at a time, before the expedition is started.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.JrhElvesClient;
import com.soldelio.elves.client.HighElfBlacksmithRenderer;
import com.soldelio.elves.client.HighElfGuardRenderer;
import com.soldelio.elves.client.ShipEntityRenderer;
import com.soldelio.elves.client.WagonEntityRenderer;
import com.soldelio.elves.client.WagonScreen;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.registry.ModItems;
import com.soldelio.elves.town.ColonyExpedition;
import com.soldelio.elves.town.SeedNaturalTown;
import com.soldelio.elves.vehicle.ShipEntity;
import com.soldelio.elves.vehicle.WagonMenu;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world's own processes, the vehicles' holds and the client's part, run through the host. */
class WorldJobsTest {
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

    /** Ticks until {@code /elventown locate} no longer names {@code town}, giving up after 30 s. */
    private static String tickUntilLocateLeaves(ConsoleHost host, String town) {
        // The limit is 30,000 ms of real time. Each round runs locate and then 20 ticks. The last
        // reply is returned whether or not it changed, so callers must assert on it.
        long deadline = System.currentTimeMillis() + 30_000;
        String located;
        // The assignment inside the condition keeps the latest reply, which is what gets returned.
        while ((located = host.run("/elventown locate")).contains(town) && System.currentTimeMillis() < deadline) {
            host.run("tick 20");
        }
        return located;
    }

    @Test
    void anObstructedStartupSeedLeavesTheNaturalTownToExploration() {
        ConsoleHost host = new ConsoleHost(world);
        // A tower raised on the startup site of the flat world before the job levels it.
        run(host, "tp -150 64 -150", "give jrhelves:guard_tower_deed", "use -144 63 -144", "tick 5");
        // The startup seed found its site occupied and put itself off.
        assertTrue(host.run("/elventown natural").contains("  startup:  DEFERRED(OBSTRUCTED)\n"));
        // The player moves 3000 blocks east and waits for two exploration check intervals.
        run(host, "tp 3000 64 0", "tick " + 2 * SeedNaturalTown.EXPLORATION_CHECK_INTERVAL_TICKS);
        // Only a non-negative x is captured, which is all the assertion below needs.
        Matcher natural = Pattern.compile("^The natural elven town is at (\\d+), 64, -?\\d+ ")
                .matcher(host.run("/elventown natural"));
        // An x over 2500 shows the town was placed out near the player at x 3000, not at the
        // blocked startup site around -144.
        assertTrue(natural.find() && Integer.parseInt(natural.group(1)) > 2500, "seeded near the explorer");
    }

    @Test
    void theExpeditionMasterDispatchesAColonyThatFoundsATownFarAway() {
        ConsoleHost host = new ConsoleHost(world);
        run(host, "give jrhelves:town_center_deed", "use 0 63 0",
                "tp -60 64 0", "give jrhelves:trade_office_deed", "use -60 63 -10");
        // The expedition can only be readied once the vault holds every store on the manifest.
        stockTheColonyVault(host);
        run(host, "tp -60 64 0", "tick 40");
        // Once stocked, the master's entity line shows "expedition READY", and using him starts
        // the caravan.
        assertEquals("The colony caravan sets out!\n", host.run("useat " + idOf(host, "expedition READY")));
        // Ticks through the departure spectacle before the stores are checked.
        host.run("tick " + ColonyExpedition.DEPARTURE_SPECTACLE_TICKS);
        assertTrue(host.run("entities 40").contains("colony stores: 0%"), "the stores were taken");
        host.run("tp 2000 64 0");
        // The player waits 2000 blocks east until the nearest town is no longer the one at the
        // origin, which is the colony's new town.
        String colony = tickUntilLocateLeaves(host, "town: 0, 64, 0");
        assertTrue(colony.startsWith("Nearest elven town: ") && !colony.contains("town: 0, 64, 0"), colony);
    }

    /**
     * Hauls the colony's stores, the total on the Trade Office's manifest, into the vault of the office
     * raised at -60 63 -10: its own chest first, then a second chest the player places beside it.
     */
    static void stockTheColonyVault(ConsoleHost host) {
        // With the chest in hand, using -52 64 -29 places it at -52 65 -29 beside the office chest
        // at -51 65 -29, which is then opened to receive the first puts.
        run(host, "tp -54 65 -27", "give minecraft:chest", "use -52 64 -29", "use -51 65 -29");
        for (String store : new String[]{"quartz_block 2316", "cobblestone 15", "oak_log 14", "iron_block 2",
                "white_wool 15", "coal_block 1", "paper 9", "leather 3", "sea_lantern 21", "emerald_block 25"}) {
            String[] w = store.split(" ");
            // Gives at most 64 at a time. For example, 2316 quartz blocks take 36 full stacks
            // (2304) plus a last give of 12.
            for (int left = Integer.parseInt(w[1]); left > 0; left -= 64) {
                host.run("give minecraft:" + w[0] + " " + Math.min(64, left));
                // When the open chest is full, the stack stays in hand. The second chest is then
                // opened and the put repeated, and later puts go to that chest.
                if (host.run("put").contains(" stayed in hand: it is full.")) run(host, "use -52 65 -29", "put");
            }
        }
    }

    @Test
    void theShipsCargoIsSavedWithHerAndComesBackWhenSheIsChopped() {
        ConsoleHost first = new ConsoleHost(world);
        run(first, "tp 90 64 -2", "give jrhelves:ship", "use 90 63 0");
        // Sneak-using the ship opens her hold, and the bread put next goes into it.
        run(first, "sneakuseat " + idOf(first, "jrhelves:ship"), "give minecraft:bread 5");
        assertEquals("Put 5 minecraft:bread in.\n", first.run("put"));
        // Stopping saves the world with the ship and her hold.
        first.run("stop");

        ConsoleHost host = new ConsoleHost(world);
        host.run("tp 90 64 -2");
        String ship = idOf(host, "jrhelves:ship");
        assertEquals("[Elven Ship]\n  5 minecraft:bread\n", host.run("sneakuseat " + ship));
        host.run("give minecraft:iron_axe");
        // Six hits with an iron axe, each followed by a second of ticks, break the ship.
        for (int i = 0; i < 6; i++) run(host, "hit " + ship, "tick 20");
        // The player stands where the ship was, and 5 ticks pass so the drops can be picked up.
        run(host, "tp 90 64 0", "tick 5");
        String inventory = host.run("inv");
        // Both the ship item and the bread from her hold end up in the inventory.
        assertTrue(inventory.contains(": 1 jrhelves:ship\n") && inventory.contains(": 5 minecraft:bread\n"), inventory);
    }

    @Test
    void theClientRendersEveryEntityFromItsBakedLayersAndOpensTheWagonScreen() {
        // Building the host loads the mod, which fills the registries that the loops below read.
        new ConsoleHost(world);
        // The client's set-up events, posted again as the host posts them when it loads the mod.
        IEventBus bus = BusBuilder.builder().build();
        // The client's constructor registers its listeners on this bus, and the posts below call
        // them.
        new JrhElvesClient(bus);
        Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();
        // definition.get() builds each layer, so the map holds finished definitions keyed by
        // location.
        bus.post(new EntityRenderersEvent.RegisterLayerDefinitions()).getLayerDefinitions()
                .forEach((location, definition) -> layers.put(location, definition.get()));
        // The guard's layer too, though its renderer builds its model from its own mesh.
        assertEquals(Set.of(HighElfBlacksmithRenderer.BLACKSMITH_LAYER, HighElfGuardRenderer.GUARD_LAYER,
                ShipEntityRenderer.SHIP_LAYER, WagonEntityRenderer.WAGON_LAYER), layers.keySet());
        EntityModelSet models = new EntityModelSet(layers);
        // Every layer is baked before any renderer is created from the context.
        layers.keySet().forEach(models::bakeLayer);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(models, new ItemModelResolver());
        Map<EntityType<?>, EntityRendererProvider<?>> renderers =
                bus.post(new EntityRenderersEvent.RegisterRenderers()).getRenderers();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("jrhelves")) {
                // Every registered entity type in the jrhelves namespace must have a provider that
                // creates a renderer. type::toString builds the message only when the check fails.
                assertTrue(renderers.containsKey(type) && renderers.get(type).create(context) != null, type::toString);
            }
        }
        // A ship turned to 90 degrees (west) is drawn at that heading.
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, world);
        ShipEntity ship = ModEntities.SHIP.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        ship.snapTo(0, 64, 0, 90.0F, 0.0F);
        // The render state built at a half-tick carries the 90-degree yaw set by snapTo.
        assertEquals(90.0F, ((ShipEntityRenderer) renderers.get(ModEntities.SHIP).create(context))
                .createRenderState(ship, 0.5F).yRot);
        RegisterMenuScreensEvent screens = bus.post(new RegisterMenuScreensEvent());
        ServerPlayer player = new ServerPlayer(level, "Client");
        // The screen registered for the wagon menu is a WagonScreen.
        assertInstanceOf(WagonScreen.class, screens.createScreen(new WagonMenu(1, player.getInventory()),
                player.getInventory(), Component.literal("Wagon")));
    }

    @Test
    void everyItemBlockAndEntityHasANameAndTheTabListsTheItems() {
        new ConsoleHost(world);
        Set<Item> items = new HashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("jrhelves")) {
                items.add(item);
                // Without a translation the hover name would be the description id itself, so an
                // item counts as named when the two differ.
                assertNotEquals(item.getDescriptionId(), new ItemStack(item).getHoverName().getString());
            }
        }
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            // The translation key is built from the block's id, in the form
            // block.<namespace>.<path>.
            String key = "block." + id.getNamespace() + "." + id.getPath();
            if (id.getNamespace().equals("jrhelves")) assertNotEquals(key, Component.translatable(key).getString());
        }
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("jrhelves")) {
                // As with items, a type counts as named when its translated text differs from the
                // key.
                assertNotEquals(type.getDescriptionId(), Component.translatable(type.getDescriptionId()).getString());
            }
        }
        CreativeModeTab tab =
                BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath("jrhelves", "main"));
        // The jrhelves:main tab's title must translate to the mod's display name.
        assertEquals("JRH Elves", tab.getDisplayName().getString());
        Set<Item> listed = new HashSet<>();
        // Each stack the tab builds adds its item to the set, so repeated items count once.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(null, false)).forEach(s -> listed.add(s.getItem()));
        // Every item but the rune stone's block item, which only the town center's pillar uses.
        items.remove(ModItems.RUNE_STONE_ITEM);
        // Set equality requires the tab to list every remaining jrhelves item and nothing else.
        assertEquals(items, listed);
    }
}
