// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what the mod uses.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod and the flat world use, registered under {@code minecraft:} ids. */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, props().air().noCollision().replaceable());
    public static final Block STONE = register("stone", Block::new, props());
    /**
     * A plain block here, without the snowy property that vanilla's grass block carries.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, props());
    public static final Block DIRT = register("dirt", Block::new, props());
    public static final Block COBBLESTONE = register("cobblestone", Block::new, props());
    public static final Block DIORITE = register("diorite", Block::new, props());
    public static final Block POLISHED_DIORITE = register("polished_diorite", Block::new, props());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), props().noCollision().replaceable());
    public static final Block RED_BED = register("red_bed", BedBlock::new, props());
    /**
     * The logs are plain blocks with no axis property here, unlike vanilla's rotated pillar logs.
     */
    public static final Block OAK_LOG = register("oak_log", Block::new, props());
    public static final Block CHERRY_LOG = register("cherry_log", Block::new, props());
    public static final Block PALE_OAK_LOG = register("pale_oak_log", Block::new, props());
    /**
     * Plain block here, without the distance, persistent and waterlogged properties of vanilla
     * leaves.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", Block::new, props());
    public static final Block GLASS = register("glass", Block::new, props());
    public static final Block LAPIS_BLOCK = register("lapis_block", Block::new, props());
    public static final Block COBWEB = register("cobweb", Block::new, props().noCollision());
    /**
     * The flowers are plain blocks here, not vanilla flower blocks, which break when they lose the
     * block beneath them.
     */
    public static final Block DANDELION = register("dandelion", Block::new, props().noCollision());
    public static final Block POPPY = register("poppy", Block::new, props().noCollision());
    public static final Block BLUE_ORCHID = register("blue_orchid", Block::new, props().noCollision());
    public static final Block ALLIUM = register("allium", Block::new, props().noCollision());
    public static final Block AZURE_BLUET = register("azure_bluet", Block::new, props().noCollision());
    public static final Block RED_TULIP = register("red_tulip", Block::new, props().noCollision());
    public static final Block ORANGE_TULIP = register("orange_tulip", Block::new, props().noCollision());
    public static final Block WHITE_TULIP = register("white_tulip", Block::new, props().noCollision());
    public static final Block PINK_TULIP = register("pink_tulip", Block::new, props().noCollision());
    public static final Block OXEYE_DAISY = register("oxeye_daisy", Block::new, props().noCollision());
    public static final Block CORNFLOWER = register("cornflower", Block::new, props().noCollision());
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", Block::new, props().noCollision());
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, props());
    public static final Block IRON_BLOCK = register("iron_block", Block::new, props());
    public static final Block OBSIDIAN = register("obsidian", Block::new, props());
    public static final Block TORCH = register("torch", Block::new, props().noCollision().lightLevel(s -> 14));
    public static final Block CHEST = register("chest", ChestBlock::new, props());
    public static final Block GLOWSTONE = register("glowstone", Block::new, props().lightLevel(s -> 15));
    public static final Block EMERALD_BLOCK = register("emerald_block", Block::new, props());
    public static final Block QUARTZ_BLOCK = register("quartz_block", Block::new, props());
    public static final Block QUARTZ_STAIRS = register("quartz_stairs", StairBlock::new, props());
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, props());
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new, props().lightLevel(s -> 15));
    public static final Block COAL_BLOCK = register("coal_block", Block::new, props());
    public static final Block END_ROD = register("end_rod", EndRodBlock::new, props().lightLevel(s -> 14));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", Block::new, props());
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", Block::new, props());
    public static final Block BREWING_STAND = register("brewing_stand", Block::new, props());
    public static final Block CAULDRON = register("cauldron", Block::new, props());
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", Block::new, props().noCollision());
    public static final Block LOOM = register("loom", HorizontalDirectionalBlock::new, props());
    public static final Block COMPOSTER = register("composter", Block::new, props());
    /**
     * No block entity and no facing or open properties here, unlike vanilla's barrel.
     */
    public static final Block BARREL = register("barrel", Block::new, props());
    /**
     * The furnaces carry only facing here, while vanilla adds a lit property and a block entity.
     */
    public static final Block SMOKER = register("smoker", HorizontalDirectionalBlock::new, props());
    public static final Block BLAST_FURNACE = register("blast_furnace", HorizontalDirectionalBlock::new, props());
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", Block::new, props());
    public static final Block FLETCHING_TABLE = register("fletching_table", Block::new, props());
    public static final Block GRINDSTONE = register("grindstone", GrindstoneBlock::new, props());
    public static final Block LECTERN = register("lectern", LecternBlock::new, props());
    public static final Block SMITHING_TABLE = register("smithing_table", Block::new, props());
    public static final Block STONECUTTER = register("stonecutter", HorizontalDirectionalBlock::new, props());

    private Blocks() {
    }

    /**
     * Every block starts from default properties; unlike vanilla, none sets strength, sound or map
     * colour.
     */
    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
