// Stand-in for Minecraft's net.minecraft.nbt.IntTag: only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding an int. */
public record IntTag(int value) implements NumericTag {
    /** The tag holding {@code value}. */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
