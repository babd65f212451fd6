// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only what the mod uses.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** The vanilla sounds the mod plays. */
public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = of("block.amethyst_block.resonate");
    public static final SoundEvent BELL_RESONATE = of("block.bell.resonate");
    public static final SoundEvent VILLAGER_AMBIENT = of("entity.villager.ambient");
    public static final SoundEvent VILLAGER_DEATH = of("entity.villager.death");
    public static final SoundEvent VILLAGER_HURT = of("entity.villager.hurt");
    public static final SoundEvent WOOD_BREAK = of("block.wood.break");
    public static final SoundEvent WOOD_HIT = of("block.wood.hit");

    private SoundEvents() {
    }

    /**
     * Only builds the event; the game's SoundEvents also registers each sound in the sound-event
     * registry.
     */
    private static SoundEvent of(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
