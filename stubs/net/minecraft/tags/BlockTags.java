// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only what the mod uses.
package net.minecraft.tags;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/** The vanilla block tags the mod reads, with their vanilla members. */
public final class BlockTags {
    private static final String[] TREES = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
            "cherry", "pale_oak"};

    /** Logs and wood of every tree, stripped or not. */
    public static final TagKey<Block> LOGS = TagKey.vanilla(Registries.BLOCK, "logs", logs());
    /** Leaves of every tree and azalea. */
    public static final TagKey<Block> LEAVES = TagKey.vanilla(Registries.BLOCK, "leaves", leaves());

    private BlockTags() {
    }

    private static Set<String> logs() {
        Set<String> ids = new HashSet<>();
        for (String tree : TREES) {
            for (String part : new String[] {"_log", "_wood"}) {
                ids.add(tree + part);
                ids.add("stripped_" + tree + part);
            }
        }
        for (String stem : new String[] {"crimson", "warped"}) {
            for (String part : new String[] {"_stem", "_hyphae"}) {
                ids.add(stem + part);
                ids.add("stripped_" + stem + part);
            }
        }
        return ids;
    }

    private static Set<String> leaves() {
        Set<String> ids = new HashSet<>(Set.of("azalea_leaves", "flowering_azalea_leaves"));
        for (String tree : TREES) ids.add(tree + "_leaves");
        return ids;
    }
}
