// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: only what the mod uses.
package net.minecraft.nbt;

/** A tag holding a number. */
public interface NumericTag extends Tag {
    /** The number. */
    Number box();
}
