// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: only what the mod uses.
package net.minecraft.nbt;

/** A size limit for reading tags; the stand-in reads without one. */
public final class NbtAccounter {

    private NbtAccounter() {
    }

    /** No limit. */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
