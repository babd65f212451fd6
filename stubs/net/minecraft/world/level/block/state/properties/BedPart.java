// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BedPart: only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** The half of a bed. */
public enum BedPart implements StringRepresentable {
    HEAD,
    FOOT;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
