package com.soldelio.elves.economy;

import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator.FrameSpec;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator.PaintingSpec;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import static com.soldelio.elves.economy.ElvenDeedCurrency.*;

/**
 * The material bill of a deed, in whole units of each {@link ElvenDeedCurrency}. Computed from a
 * building's manifest (every placed block priced at its base recipe, plus frames, paintings,
 * wages and the licence), or authored directly.
 */
public final class ElvenDeedBill {

    /** Wage per resident and per guard, in emeralds. */
    private static final int WAGE_EMERALDS = 16;
    /** Iron ingots for each guard's kit. */
    private static final int GUARD_KIT_IRON = 5;

    /**
     * Base-recipe cost of one block, by block id path. Timber is counted in planks, iron, coal and
     * emerald blocks in their items; {@link #unitSize} turns those into whole units.
     */
    private static final Map<String, Map<ElvenDeedCurrency, Double>> RECIPES = new HashMap<>();
    /** Shapes cut from a full block, as a share of it: 6 blocks make 4 stairs or 12 slabs. */
    private static final Map<String, Double> SHAPES = Map.of("_stairs", 1.5, "_slab", 0.5);
    /** Ids that cost nothing by design: the absence of a block, and fluids poured from a bucket. */
    private static final Set<String> KEPT_FREE_BLOCKS = Set.of("air", "water", "lava");

    static {
        recipe("quartz_block", QUARTZ_BLOCKS, 1);
        recipe("smooth_quartz", QUARTZ_BLOCKS, 1);
        recipe("quartz_bricks", QUARTZ_BLOCKS, 1);
        recipe("sea_lantern", SEA_LANTERNS, 1);
        // A bed half is half of 3 wool + 3 planks, so the two halves make one whole bed.
        recipe("bed", WOOL, 1.5, TIMBER, 1.5);
        recipe("chest", TIMBER, 8);
        // 1 coal + 1 stick (half a plank) make 4 torches.
        recipe("torch", COAL_BLOCKS, 0.25, TIMBER, 0.125);
        // 4 slabs and a bookshelf; the shelf's 3 books are 9 paper and 3 leather.
        recipe("lectern", TIMBER, 8, PAPER, 9, LEATHER, 3);
        recipe("catalog_lectern", TIMBER, 8, PAPER, 9, LEATHER, 3);
        recipe("barrel", TIMBER, 7);
        // 5 iron, a furnace (8 cobblestone) and 3 smooth stone (smelted cobblestone).
        recipe("blast_furnace", IRON_BLOCKS, 5, COBBLESTONE, 11);
        recipe("smoker", COBBLESTONE, 8, TIMBER, 16);
        recipe("brewing_stand", BLAZE_RODS, 1, COBBLESTONE, 3);
        recipe("cartography_table", PAPER, 2, TIMBER, 4);
        recipe("cauldron", IRON_BLOCKS, 7);
        recipe("composter", TIMBER, 3.5);
        recipe("fletching_table", FLINT, 2, TIMBER, 4);
        // 2 sticks, 2 planks and a stone slab.
        recipe("grindstone", TIMBER, 3, COBBLESTONE, 0.5);
        recipe("loom", STRING, 2, TIMBER, 2);
        recipe("smithing_table", IRON_BLOCKS, 2, TIMBER, 4);
        recipe("stonecutter", IRON_BLOCKS, 1, COBBLESTONE, 3);
    }

    private final Map<ElvenDeedCurrency, Integer> lines;

    private ElvenDeedBill(Map<ElvenDeedCurrency, Integer> lines) {
        EnumMap<ElvenDeedCurrency, Integer> kept = new EnumMap<>(ElvenDeedCurrency.class);
        lines.forEach((c, n) -> {
            if (n > 0) kept.put(c, n);
        });
        this.lines = Collections.unmodifiableMap(kept);
    }

    private static void recipe(String id, Object... parts) {
        Map<ElvenDeedCurrency, Double> cost = new EnumMap<>(ElvenDeedCurrency.class);
        for (int i = 0; i < parts.length; i += 2) {
            cost.put((ElvenDeedCurrency) parts[i], ((Number) parts[i + 1]).doubleValue());
        }
        RECIPES.put(id, cost);
    }

    /** The bill of a manifest without frames or paintings. */
    public static ElvenDeedBill compute(List<BlockPlacement> manifest, int residents, int guards,
                                        int licenseEmeraldBlocks) {
        return compute(manifest, List.of(), List.of(), residents, guards, licenseEmeraldBlocks);
    }

    /**
     * The bill of a building: its blocks, its item frames (8 sticks and a leather each, plus the
     * prop held), its paintings (8 sticks and a wool each), 16 emeralds of wages per resident and
     * per guard, a 5-iron kit per guard, and the licence in emerald blocks.
     * Unpriced blocks and props add nothing; {@link #uncoveredBlocks} lists them.
     */
    public static ElvenDeedBill compute(List<BlockPlacement> manifest, List<FrameSpec> frames,
                                        List<PaintingSpec> paintings, int residents, int guards,
                                        int licenseEmeraldBlocks) {
        Map<ElvenDeedCurrency, Double> items = new EnumMap<>(ElvenDeedCurrency.class);
        for (BlockPlacement placement : manifest) {
            add(items, classify(placement.state().getBlock()));
        }
        for (FrameSpec frame : frames) {
            add(items, Map.of(TIMBER, 4.0, LEATHER, 1.0));
            add(items, classifyProp(frame.item()));
        }
        add(items, Map.of(TIMBER, 4.0 * paintings.size(), WOOL, 1.0 * paintings.size()));
        add(items, Map.of(IRON_BLOCKS, (double) GUARD_KIT_IRON * guards));
        Map<ElvenDeedCurrency, Integer> lines = new EnumMap<>(ElvenDeedCurrency.class);
        // Each currency is rounded up once, on its total, so a nonzero subtotal never bills free.
        items.forEach((c, n) -> lines.put(c, (int) Math.ceil(n / unitSize(c) - 1e-9)));
        int emeraldBlocks = toBlocks(WAGE_EMERALDS * (residents + guards)) + licenseEmeraldBlocks;
        lines.merge(EMERALD_BLOCKS, emeraldBlocks, Integer::sum);
        return new ElvenDeedBill(lines);
    }

    /** A bill given line by line, for goods that place no blocks. */
    public static ElvenDeedBill authored(Map<ElvenDeedCurrency, Integer> lines) {
        return new ElvenDeedBill(lines);
    }

    /** The bill's lines in currency order; no zero lines. Read-only. */
    public Map<ElvenDeedCurrency, Integer> lines() {
        return lines;
    }

    /** Whole blocks needed for {@code items} items, nine to a block, rounded up. */
    public static int toBlocks(int items) {
        return (items + 8) / 9;
    }

    /** A bill's lines as text, for example "8 Emerald Blocks, 2 Iron Blocks"; "nothing" when empty. */
    public static String describe(Map<ElvenDeedCurrency, Integer> lines) {
        StringJoiner text = new StringJoiner(", ");
        lines.forEach((c, n) -> text.add(n + " " + c.label()));
        return lines.isEmpty() ? "nothing" : text.toString();
    }

    /** Props held in frames that no recipe prices. */
    public static Set<String> uncoveredProps(List<FrameSpec> frames) {
        Set<String> out = new LinkedHashSet<>();
        for (FrameSpec frame : frames) {
            if (classifyProp(frame.item()) == null) out.add(itemId(frame.item()));
        }
        return out;
    }

    /** Placed blocks, outside the kept-free list, that bill nothing (unpriced ones included). */
    public static Collection<String> freeloaders(List<BlockPlacement> manifest) {
        Set<String> out = new LinkedHashSet<>();
        for (BlockPlacement placement : manifest) {
            Block block = placement.state().getBlock();
            if (!keptFree(block) && isFree(classify(block))) out.add(blockId(block));
        }
        return out;
    }

    /**
     * Decorations that bill nothing: props held in frames that add no cost. Frames and paintings
     * themselves always bill.
     */
    public static Collection<String> freeloaderDecorations(List<FrameSpec> frames, List<PaintingSpec> paintings) {
        Set<String> out = new LinkedHashSet<>();
        for (FrameSpec frame : frames) {
            Item prop = frame.item();
            if (prop != Items.AIR && isFree(classifyProp(prop))) {
                out.add(itemId(prop));
            }
        }
        return out;
    }

    /** Placed blocks, outside the kept-free list, that no recipe prices. */
    public static Set<String> uncoveredBlocks(List<BlockPlacement> manifest) {
        Set<String> out = new LinkedHashSet<>();
        for (BlockPlacement placement : manifest) {
            Block block = placement.state().getBlock();
            if (!keptFree(block) && classify(block) == null) out.add(blockId(block));
        }
        return out;
    }

    /** One block's cost in items, or {@code null} when unpriced; kept-free blocks cost nothing. */
    private static Map<ElvenDeedCurrency, Double> classify(Block block) {
        if (keptFree(block)) return Map.of();
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        // Every colour of bed shares the one recipe.
        if (path.endsWith("_bed")) return RECIPES.get("bed");
        Map<ElvenDeedCurrency, Double> cost = RECIPES.get(path);
        if (cost != null) return cost;
        for (Map.Entry<String, Double> shape : SHAPES.entrySet()) {
            if (!path.endsWith(shape.getKey())) continue;
            // quartz_stairs is cut from quartz_block, smooth_quartz_slab from smooth_quartz.
            String base = path.substring(0, path.length() - shape.getKey().length());
            Map<ElvenDeedCurrency, Double> full = RECIPES.getOrDefault(base, RECIPES.get(base + "_block"));
            if (full == null) return null;
            Map<ElvenDeedCurrency, Double> part = new EnumMap<>(ElvenDeedCurrency.class);
            full.forEach((c, n) -> part.put(c, n * shape.getValue()));
            return part;
        }
        return null;
    }

    /** A framed prop's cost: a block item costs its block, an empty frame holds nothing. */
    private static Map<ElvenDeedCurrency, Double> classifyProp(Item prop) {
        if (prop == Items.AIR) return Map.of();
        return prop instanceof BlockItem blockItem ? classify(blockItem.getBlock()) : null;
    }

    private static void add(Map<ElvenDeedCurrency, Double> into, Map<ElvenDeedCurrency, Double> cost) {
        if (cost != null) cost.forEach((c, n) -> into.merge(c, n, Double::sum));
    }

    private static boolean isFree(Map<ElvenDeedCurrency, Double> cost) {
        return cost == null || cost.values().stream().allMatch(n -> n <= 0);
    }

    /** Items per unit of a currency: 4 planks to a log, 9 items to a block, 1 otherwise. */
    private static double unitSize(ElvenDeedCurrency currency) {
        return switch (currency) {
            case TIMBER -> 4;
            case IRON_BLOCKS, COAL_BLOCKS, EMERALD_BLOCKS -> 9;
            default -> 1;
        };
    }

    private static boolean keptFree(Block block) {
        return KEPT_FREE_BLOCKS.contains(BuiltInRegistries.BLOCK.getKey(block).getPath());
    }

    private static String blockId(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    private static String itemId(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
