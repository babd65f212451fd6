// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding a byte. */
public record ByteTag(byte value) implements NumericTag {
    /** The tag holding {@code value}. */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    /** 1 for true, 0 for false. */
    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
