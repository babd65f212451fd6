// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only what the mod uses.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound by id; sounds are inert here. */
public final class SoundEvent {
    private final Identifier location;

    private SoundEvent(Identifier location) {
        this.location = location;
    }

    /** A sound heard over the default range. */
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
