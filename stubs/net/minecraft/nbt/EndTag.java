// Stand-in for Minecraft's net.minecraft.nbt.EndTag: only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;

/** The empty tag: what {@link NbtOps#empty()} gives, and the end marker of a compound. */
public final class EndTag implements Tag {
    /** The one instance. */
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public void write(DataOutput output) {
        // No payload.
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
