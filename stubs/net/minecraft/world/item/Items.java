// Stand-in for Minecraft's net.minecraft.world.item.Items: only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items the mod names, registered under {@code minecraft:} ids when this class loads.
 * An item whose id names a registered block is that block's {@link BlockItem}.
 */
public final class Items {
    /** Loads {@link Blocks} first, so every vanilla block is registered before its item is made. */
    private static final Block FIRST_BLOCK = Blocks.AIR;

    public static final Item AIR = item("air", new Item.Properties());

    // Blocks and block-like items.
    public static final Item ALLIUM = block("allium");
    public static final Item AZURE_BLUET = block("azure_bluet");
    public static final Item BLUE_ORCHID = block("blue_orchid");
    public static final Item CHEST = block("chest");
    public static final Item CHERRY_LOG = block("cherry_log");
    public static final Item COAL_BLOCK = block("coal_block");
    public static final Item COBBLESTONE = block("cobblestone");
    public static final Item CORNFLOWER = block("cornflower");
    public static final Item DANDELION = block("dandelion");
    public static final Item DIORITE = block("diorite");
    public static final Item DIRT = block("dirt");
    public static final Item EMERALD_BLOCK = block("emerald_block");
    public static final Item END_ROD = block("end_rod");
    public static final Item GLASS = block("glass");
    public static final Item GOLD_BLOCK = block("gold_block");
    public static final Item GRASS_BLOCK = block("grass_block");
    public static final Item IRON_BLOCK = block("iron_block");
    public static final Item LAPIS_BLOCK = block("lapis_block");
    public static final Item LILY_OF_THE_VALLEY = block("lily_of_the_valley");
    public static final Item OAK_LOG = block("oak_log");
    public static final Item ORANGE_TULIP = block("orange_tulip");
    public static final Item OXEYE_DAISY = block("oxeye_daisy");
    public static final Item PALE_OAK_LOG = block("pale_oak_log");
    public static final Item PINK_TULIP = block("pink_tulip");
    public static final Item POLISHED_DIORITE = block("polished_diorite");
    public static final Item POPPY = block("poppy");
    public static final Item QUARTZ_BLOCK = block("quartz_block");
    public static final Item RED_TULIP = block("red_tulip");
    public static final Item SEA_LANTERN = block("sea_lantern");
    public static final Item SHULKER_BOX = block("shulker_box", new Item.Properties().stacksTo(1));
    public static final Item STONE_BRICKS = block("stone_bricks");
    public static final Item WHITE_TULIP = block("white_tulip");
    /** The sixteen wools. */
    public static final ColorSet<Item> WOOL = ColorSet.of(color -> block(color + "_wool"));

    // Materials.
    public static final Item ARROW = item("arrow");
    public static final Item BLAZE_ROD = item("blaze_rod");
    public static final Item BOOK = item("book");
    /**
     * Bread, and likewise the cod, porkchops and rotten flesh below, is a plain Item with no food
     * component in this stub. In Minecraft these items can be eaten.
     */
    public static final Item BREAD = item("bread");
    public static final Item BRICK = item("brick");
    public static final Item CLAY_BALL = item("clay_ball");
    public static final Item COAL = item("coal");
    public static final Item COOKED_COD = item("cooked_cod");
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop");
    /** The sixteen dyes. */
    public static final ColorSet<Item> DYE = ColorSet.of(color -> item(color + "_dye"));
    public static final Item EMERALD = item("emerald");
    public static final Item FLINT = item("flint");
    public static final Item HONEYCOMB = item("honeycomb");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item LEATHER = item("leather");
    public static final Item MAP = item("map");
    public static final Item PAPER = item("paper");
    public static final Item PORKCHOP = item("porkchop");
    public static final Item REDSTONE = item("redstone");
    public static final Item ROTTEN_FLESH = item("rotten_flesh");
    public static final Item STICK = item("stick");
    public static final Item STRING = item("string");
    public static final Item WHEAT = item("wheat");
    public static final Item WRITTEN_BOOK = item("written_book", new Item.Properties().stacksTo(16));

    // Tools, weapons and armour: one per stack.
    public static final Item BOW = tool("bow");
    public static final Item DIAMOND_AXE = tool("diamond_axe");
    public static final Item GOLDEN_AXE = tool("golden_axe");
    public static final Item IRON_AXE = tool("iron_axe");
    public static final Item IRON_CHESTPLATE = tool("iron_chestplate");
    public static final Item IRON_PICKAXE = tool("iron_pickaxe");
    public static final Item IRON_SPEAR = tool("iron_spear");
    public static final Item IRON_SWORD = tool("iron_sword");
    public static final Item LEATHER_CHESTPLATE = tool("leather_chestplate");
    public static final Item NETHERITE_AXE = tool("netherite_axe");
    public static final Item SHEARS = tool("shears");
    public static final Item STONE_AXE = tool("stone_axe");
    public static final Item WOODEN_AXE = tool("wooden_axe");

    private Items() {
    }

    private static Item item(String name) {
        return item(name, new Item.Properties());
    }

    /**
     * Each tool, weapon and armour piece here is a plain Item whose only property is a stack size
     * of one. In Minecraft these items also carry durability, and the real weapons and armour also
     * carry attack or armour components.
     */
    private static Item tool(String name) {
        return item(name, new Item.Properties().stacksTo(1));
    }

    private static Item item(String name, Item.Properties properties) {
        ResourceKey<Item> key = key(name);
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }

    private static Item block(String name) {
        return block(name, new Item.Properties());
    }

    /** The block item for {@code minecraft:name}, or a plain item when no such block is registered. */
    private static Item block(String name, Item.Properties properties) {
        // Minecraft builds each block item from its Block object. This stub looks the block up by
        // id and quietly falls back to a plain Item when no such block is registered.
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath("minecraft", name)).orElse(null);
        if (block == null) return item(name, properties);
        ResourceKey<Item> key = key(name);
        return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, properties.setId(key)));
    }

    private static ResourceKey<Item> key(String name) {
        return ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
