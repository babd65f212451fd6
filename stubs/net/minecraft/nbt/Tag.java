// Stand-in for Minecraft's net.minecraft.nbt.Tag: only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A value of the game's save format: a number, string, list or compound. */
public interface Tag {
    /** Type id of the end marker. */
    byte TAG_END = 0;
    /** Type id of {@link ByteTag}. */
    byte TAG_BYTE = 1;
    /** Type id of {@link IntTag}. */
    byte TAG_INT = 3;
    /** Type id of {@link LongTag}. */
    byte TAG_LONG = 4;
    /** Type id of {@link FloatTag}. */
    byte TAG_FLOAT = 5;
    /** Type id of {@link DoubleTag}. */
    byte TAG_DOUBLE = 6;
    /** Type id of {@link StringTag}. */
    byte TAG_STRING = 8;
    /** Type id of {@link ListTag}. */
    byte TAG_LIST = 9;
    /** Type id of {@link CompoundTag}. */
    byte TAG_COMPOUND = 10;
    /** Type id of {@link IntArrayTag}. */
    byte TAG_INT_ARRAY = 11;

    /** This tag's type id. */
    byte getId();

    /** Writes this tag's payload (no type id) for {@link NbtIo}. */
    void write(DataOutput output) throws IOException;

    /** A deep copy; immutable tags return themselves. */
    Tag copy();
}
