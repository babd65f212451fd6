// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

/** A tag holding an array of ints, such as a UUID. */
public final class IntArrayTag implements Tag {
    private final int[] data;

    /** The tag holding {@code data} (not copied). */
    public IntArrayTag(int[] data) {
        this.data = data;
    }

    /** The ints themselves (not a copy). */
    public int[] getAsIntArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int i : data) output.writeInt(i);
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return Arrays.stream(data).mapToObj(Integer::toString).collect(Collectors.joining(",", "[I;", "]"));
    }
}
