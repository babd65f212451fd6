package host;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.JrhElvesClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Does what NeoForge and a Minecraft server would do for the mod, and no more: loads the mod once
 * per JVM, opens a world folder, joins one operator at the spawn, and turns typed lines into what
 * that player does. {@link #run(String)} runs one line and returns what it printed.
 */
public final class ConsoleHost {
    /** Degrees the mouse turns the driver's look each tick of {@code drive A} or {@code drive D}. */
    private static final float DRIVE_TURN_PER_TICK = 5.0F;
    private static final int OPERATOR = 4;
    private static final String VERBS =
            "/command, give, use, put, break, useat, sneakuseat, hit, trade, tp, tick, look, entities, inv, drive, stop";
    /** Verbs a player can do with a screen open; any other closes it first. */
    private static final Set<String> WITH_SCREEN_OPEN = Set.of("", "give", "put", "trade", "tick", "look", "entities", "inv", "stop");

    /** The client's menu screens, kept to build a mod screen when a menu opens; set once the mod is loaded. */
    private static RegisterMenuScreensEvent screens;

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final List<String> out = new ArrayList<>();
    private AbstractContainerMenu shownMenu;
    private boolean stopped;

    /** Loads the mod (once per JVM), opens or creates {@code worldFolder} and joins the player at the spawn. */
    public ConsoleHost(Path worldFolder) {
        loadMod();
        server = new MinecraftServer(worldFolder);
        ServerLevel level = server.overworld();
        player = new ServerPlayer(level, "Player");
        player.setPermissionLevel(OPERATOR);
        BlockPos spawn = level.getRespawnData().pos();
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(player);
    }

    /** Reads lines from standard input until {@code stop} or the end of input; the first argument is the world. */
    public static void main(String[] args) throws IOException {
        // The event bus logs through log4j's API; the game's launcher would configure it, here its simple logger does.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // The mod logs through slf4j's simple logger; Maven's -q would turn its level down to errors.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        ConsoleHost host = new ConsoleHost(Path.of(args.length > 0 ? args[0] : "run/world"));
        System.out.println("Joined at " + host.player.blockPosition().toShortString() + ". Verbs: " + VERBS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            try {
                System.out.print(host.run(line));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            System.out.flush();
        }
    }

    /** Posts the mod's registration and client set-up events, in the game's order, the first time only. */
    private static synchronized void loadMod() {
        if (screens != null) return;
        Bootstrap.bootStrap();
        IEventBus modBus = BusBuilder.builder().build();
        new JrhElves(modBus);
        new JrhElvesClient(modBus);
        // Blocks first, items second, then every other registry.
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort(Comparator.comparingInt(
                r -> r.key() == Registries.BLOCK ? 0 : r.key() == Registries.ITEM ? 1 : 2));
        for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry.key()));
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new BlockEntityTypeAddBlocksEvent());
        EntityRenderersEvent.RegisterLayerDefinitions layers =
                modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        Map<ModelLayerLocation, LayerDefinition> definitions = new HashMap<>();
        for (Map.Entry<ModelLayerLocation, Supplier<LayerDefinition>> e : layers.getLayerDefinitions().entrySet()) {
            definitions.put(e.getKey(), e.getValue().get());
        }
        EntityModelSet models = new EntityModelSet(definitions);
        definitions.keySet().forEach(models::bakeLayer);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(models, new ItemModelResolver());
        modBus.post(new EntityRenderersEvent.RegisterRenderers()).getRenderers().values()
                .forEach(provider -> provider.create(context));
        screens = modBus.post(new RegisterMenuScreensEvent());
    }

    /** Runs one typed line and returns what it printed, one line each, each ending in a newline. */
    public String run(String line) {
        String[] w = line.trim().split("\\s+");
        String verb = w[0];
        // A player acting in the world has closed the screen first.
        if (player.containerMenu != null && !WITH_SCREEN_OPEN.contains(verb)) {
            player.closeContainer();
        }
        try {
            if (verb.startsWith("/")) {
                server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player.level(),
                        player.position(), player.getPermissionLevel(), player), line.trim());
            } else {
                switch (verb) {
                    case "" -> { }
                    case "give" -> give(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
                    case "use" -> use(pos(w, 1));
                    case "put" -> put();
                    case "break" -> mine(pos(w, 1));
                    case "useat", "sneakuseat" -> useAt(entity(w[1]), verb.equals("sneakuseat"));
                    case "hit" -> player.attack(entity(w[1]));
                    case "trade" -> trade(Integer.parseInt(w[1]));
                    case "tp" -> {
                        player.teleportTo(player.level(), Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                                Double.parseDouble(w[3]), Set.of(), player.getYRot(), player.getXRot(), true);
                        out.add("Teleported to " + at(player.position()) + ".");
                    }
                    case "tick" -> tick(Integer.parseInt(w[1]));
                    case "look" -> look(pos(w, 1), pos(w, 4));
                    case "entities" -> entities(w.length > 1 ? Double.parseDouble(w[1]) : 16.0);
                    case "inv" -> inventory();
                    case "drive" -> drive(w[1], Integer.parseInt(w[2]));
                    case "stop" -> {
                        server.stopServer();
                        stopped = true;
                        out.add("Saved.");
                    }
                    default -> out.add("Unknown verb '" + verb + "'. Verbs: " + VERBS);
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            out.add("Usage: see the README for '" + verb + "'.");
        } catch (IllegalArgumentException e) {
            out.add(e.getMessage());
        }
        return flush();
    }

    /** Puts {@code count} of the item in the main hand. */
    private void give(String id, int count) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == Items.AIR) throw new IllegalArgumentException("No item " + id + ".");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
        out.add("Holding " + count + " " + BuiltInRegistries.ITEM.getKey(item) + ".");
    }

    /**
     * Right-clicks the top face of the block at {@code pos}, looking toward it: the block's own use
     * first (a chest opens, a lectern shows its book), the held item's only when the block does nothing.
     */
    private void use(BlockPos pos) {
        double dx = pos.getX() + 0.5 - player.getX();
        double dz = pos.getZ() + 0.5 - player.getZ();
        if (dx != 0 || dz != 0) player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        ItemStack held = player.getMainHandItem();
        BlockHitResult hit = new BlockHitResult(
                new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        if (!player.level().getBlockState(pos).useWithoutItem(player.level(), player, hit).consumesAction()
                && !held.isEmpty()) {
            held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
    }

    /** Moves the held stack into the open container screen, as a shift-click on it does. */
    private void put() {
        ItemStack held = player.getMainHandItem();
        if (!(player.containerMenu instanceof ChestMenu menu)) throw new IllegalArgumentException("No container screen is open.");
        if (held.isEmpty()) throw new IllegalArgumentException("Your hand is empty.");
        String name = " " + BuiltInRegistries.ITEM.getKey(held.getItem());
        int before = held.getCount();
        for (Slot slot : menu.slots) {
            if (slot.container == player.getInventory() && slot.getItem() == held) menu.quickMoveStack(player, slot.index);
        }
        int left = player.getMainHandItem().getCount();
        out.add("Put " + (before - left) + name + " in." + (left > 0 ? " " + left + name + " stayed in hand: it is full." : ""));
    }

    /** Mines the block at {@code pos}: the game removes it, and the block's removal code runs. */
    private void mine(BlockPos pos) {
        Block block = player.level().getBlockState(pos).getBlock();
        if (block == Blocks.AIR) throw new IllegalArgumentException("There is no block at " + pos.toShortString() + ".");
        player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        out.add("Broke " + BuiltInRegistries.BLOCK.getKey(block) + ".");
    }

    /** Right-clicks (or sneak + right-clicks) an entity. */
    private void useAt(Entity target, boolean sneak) {
        player.setShiftKeyDown(sneak);
        player.interactOn(target, InteractionHand.MAIN_HAND, target.position().add(0, target.getBbHeight() / 2, 0));
        player.setShiftKeyDown(false);
    }

    /** Takes trade {@code n} (from 1) of the open merchant screen, paying from the inventory. */
    private void trade(int n) {
        if (!(player.containerMenu instanceof MerchantMenu menu)) {
            throw new IllegalArgumentException("No merchant screen is open.");
        }
        if (n < 1 || n > menu.getOffers().size()) throw new IllegalArgumentException("No trade " + n + ".");
        menu.tryMoveItems(n - 1);
        ItemStack got = menu.quickMoveStack(player, 2);
        out.add(got.isEmpty() ? "Trade " + n + " not taken: the payment is short or the offer sold out."
                : "Got " + stack(got) + ".");
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer();
    }

    /** Holds one movement key for {@code ticks} ticks; A and D also turn the look, which the vehicles follow. */
    private void drive(String key, int ticks) {
        Entity vehicle = player.getVehicle();
        if (vehicle == null) throw new IllegalArgumentException("You are not riding anything.");
        int k = "WSAD".indexOf(key.toUpperCase());
        if (key.length() != 1 || k < 0) throw new IllegalArgumentException("drive W|S|A|D TICKS");
        player.setLastClientInput(new Input(k == 0, k == 1, k == 2, k == 3, false, false, false));
        for (int i = 0; i < ticks; i++) {
            if (k >= 2) player.setYRot(player.getYRot() + (k == 2 ? -DRIVE_TURN_PER_TICK : DRIVE_TURN_PER_TICK));
            server.tickServer();
        }
        player.setLastClientInput(Input.EMPTY);
        out.add("Riding at " + at(vehicle.position()) + ", facing " + vehicle.getDirection().getName() + ".");
    }

    /** The blocks in the box, by name, most first. */
    private void look(BlockPos a, BlockPos b) {
        Map<String, Integer> counts = new TreeMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(a, b)) {
            String name = String.valueOf(BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()));
            counts.merge(name, 1, Integer::sum);
        }
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> out.add(e.getValue() + " " + e.getKey()));
    }

    /** The entities within {@code r} blocks, nearest first. */
    private void entities(double r) {
        player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(r),
                        e -> e != player && e.distanceToSqr(player) <= r * r).stream()
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                .forEach(e -> out.add(e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " \""
                        + e.getDisplayName().getString() + "\" at " + at(e.position())));
        if (out.isEmpty()) out.add("No entities within " + r + " blocks.");
    }

    private void inventory() {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                boolean held = slot == player.getInventory().getSelectedSlot();
                out.add(slot + ": " + stack(stack) + (held ? " (in hand)" : ""));
            }
        }
        if (out.isEmpty()) out.add("The inventory is empty.");
    }

    /** Collects what the player was told and shows a newly opened screen, then returns the printout. */
    private String flush() {
        List<String> printed = new ArrayList<>();
        for (Component message : player.messages()) printed.add(message.getString());
        player.messages().clear();
        printed.addAll(out);
        out.clear();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu != shownMenu) {
            // The client builds the mod's screen for the menu (none for vanilla menus); it draws nothing here.
            screens.createScreen(menu, player.getInventory(), player.containerTitle);
            printed.add("[" + player.containerTitle.getString() + "]");
            if (menu instanceof LecternMenu lectern) {
                WrittenBookContent book = lectern.getBook().get(DataComponents.WRITTEN_BOOK_CONTENT);
                if (book != null) {
                    for (int i = 0; i < book.pages().size(); i++) {
                        printed.add("  -- page " + (i + 1) + " --");
                        for (String line : book.pages().get(i).raw().getString().split("\n")) printed.add("  " + line);
                    }
                }
            } else if (menu instanceof MerchantMenu merchant) {
                for (int i = 0; i < merchant.getOffers().size(); i++) {
                    MerchantOffer offer = merchant.getOffers().get(i);
                    printed.add("  " + (i + 1) + ". " + stack(offer.getCostA())
                            + (offer.getCostB().isEmpty() ? "" : " + " + stack(offer.getCostB()))
                            + " -> " + stack(offer.getResult()) + (offer.isOutOfStock() ? " (sold out)" : ""));
                }
            } else {
                for (Slot slot : menu.slots) {
                    if (slot.container != player.getInventory() && slot.hasItem()) {
                        printed.add("  " + stack(slot.getItem()));
                    }
                }
            }
        }
        shownMenu = menu;
        StringBuilder text = new StringBuilder();
        for (String s : printed) text.append(s).append('\n');
        return text.toString();
    }

    private Entity entity(String id) {
        Entity entity = player.level().getEntity(Integer.parseInt(id));
        if (entity == null) throw new IllegalArgumentException("No entity " + id + ".");
        return entity;
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static String stack(ItemStack stack) {
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    private static String at(Vec3 v) {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", v.x, v.y, v.z);
    }
}
