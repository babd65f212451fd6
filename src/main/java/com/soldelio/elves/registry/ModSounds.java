package com.soldelio.elves.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * This mod's sound events: the guard's voice.
 */
public final class ModSounds {

    /** Null until register() runs, like the blocks and entity types. */
    public static SoundEvent ELF_GUARD_AMBIENT;
    public static SoundEvent ELF_GUARD_HURT;
    public static SoundEvent ELF_GUARD_DEATH;

    private ModSounds() {}

    /** Register every sound event. Must run during mod init, before the entity types. */
    public static void register() {
        ELF_GUARD_AMBIENT = register("entity.high_elf_guard.ambient");
        ELF_GUARD_HURT = register("entity.high_elf_guard.hurt");
        ELF_GUARD_DEATH = register("entity.high_elf_guard.death");
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("jrhelves", name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
