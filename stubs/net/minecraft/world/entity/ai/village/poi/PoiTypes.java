// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: only what the mod uses:
// the workstations of the vanilla professions and HOME (beds).
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** The point-of-interest kinds, registered under minecraft: ids. */
public final class PoiTypes {
    private static final List<Holder<PoiType>> ALL = new ArrayList<>();

    public static final ResourceKey<PoiType> ARMORER = register("armorer", 1, "blast_furnace");
    public static final ResourceKey<PoiType> BUTCHER = register("butcher", 1, "smoker");
    public static final ResourceKey<PoiType> CARTOGRAPHER = register("cartographer", 1, "cartography_table");
    public static final ResourceKey<PoiType> CLERIC = register("cleric", 1, "brewing_stand");
    public static final ResourceKey<PoiType> FARMER = register("farmer", 1, "composter");
    public static final ResourceKey<PoiType> FISHERMAN = register("fisherman", 1, "barrel");
    public static final ResourceKey<PoiType> FLETCHER = register("fletcher", 1, "fletching_table");
    public static final ResourceKey<PoiType> LEATHERWORKER = register("leatherworker", 1,
            "cauldron", "water_cauldron", "lava_cauldron", "powder_snow_cauldron");
    public static final ResourceKey<PoiType> LIBRARIAN = register("librarian", 1, "lectern");
    public static final ResourceKey<PoiType> MASON = register("mason", 1, "stonecutter");
    public static final ResourceKey<PoiType> SHEPHERD = register("shepherd", 1, "loom");
    public static final ResourceKey<PoiType> TOOLSMITH = register("toolsmith", 1, "smithing_table");
    public static final ResourceKey<PoiType> WEAPONSMITH = register("weaponsmith", 1, "grindstone");
    /** A bed, of any colour, counted at its head half. */
    public static final ResourceKey<PoiType> HOME = register("home", new PoiType(PoiTypes::isBedHead, 1));

    private PoiTypes() {}

    /** The point kind a block in {@code state} is, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        // Only the kinds registered in this class are searched, so a bell, beehive, nether portal
        // or any other point kind the game registers gives empty here, unlike Minecraft, where
        // forState covers every registered point kind.
        return ALL.stream().filter(holder -> holder.value().is(state)).findFirst();
    }

    private static ResourceKey<PoiType> register(String name, int maxTickets, String... blockPaths) {
        Set<String> paths = Set.of(blockPaths);
        return register(name, new PoiType(state -> paths.contains(vanillaPath(state)), maxTickets));
    }

    private static ResourceKey<PoiType> register(String name, PoiType type) {
        Holder.Reference<PoiType> holder = Registry.registerForHolder(BuiltInRegistries.POINT_OF_INTEREST_TYPE,
                Identifier.fromNamespaceAndPath("minecraft", name), type);
        ALL.add(holder);
        return holder.key();
    }

    /** The path of the block's minecraft: id, or "" for other blocks. */
    private static String vanillaPath(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "minecraft".equals(id.getNamespace()) ? id.getPath() : "";
    }

    /** A vanilla bed block, at its head half when it has halves. */
    private static boolean isBedHead(BlockState state) {
        if (!vanillaPath(state).endsWith("_bed")) return false;
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if (entry.getKey().getName().equals("part")) {
                return "head".equals(String.valueOf(entry.getValue()).toLowerCase(Locale.ROOT));
            }
        }
        return true;
    }
}
