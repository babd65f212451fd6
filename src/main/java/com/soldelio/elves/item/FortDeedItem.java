package com.soldelio.elves.item;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;

/**
 * The fort deed: the {@link FortificationDeedItem} flow for the 33 x 33 Elven Fort, garrisoned
 * by four guards, two on each shift.
 */
public class FortDeedItem extends FortificationDeedItem {

    public FortDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip, Kind.FORT);
    }
}
