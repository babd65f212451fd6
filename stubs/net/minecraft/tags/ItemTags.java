// Stand-in for Minecraft's net.minecraft.tags.ItemTags: only what the mod uses.
package net.minecraft.tags;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/** The vanilla item tags the mod reads, with their vanilla members. */
public final class ItemTags {
    /** The sixteen wool colours. */
    public static final TagKey<Item> WOOL = TagKey.vanilla(Registries.ITEM, "wool", wool());

    private ItemTags() {
    }

    private static Set<String> wool() {
        Set<String> ids = new HashSet<>();
        for (String colour : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
                "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            ids.add(colour + "_wool");
        }
        return ids;
    }
}
