// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: only what the mod uses.
package net.minecraft.sounds;

/** The volume slider a sound belongs to. */
public enum SoundSource {
    AMBIENT,
    BLOCKS
}
