/*
 * Builds and registers the mod's four entity types under the jrhelves namespace, storing each
 * result in a public static field. The fields stay null until register runs. ModItems reads
 * HIGH_ELF_BLACKSMITH and HIGH_ELF_GUARD when it builds its spawn eggs, so this register must run
 * first, or those eggs are bound to a null type.
 */
package com.soldelio.elves.registry;

import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.entity.HighElfGuard;
import com.soldelio.elves.vehicle.ShipEntity;
import com.soldelio.elves.vehicle.WagonEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * This mod's custom entity types.
 */
public final class ModEntities {

    /**
     * Each field is assigned the value returned by Registry.register, so it holds the same
     * instance the registry stores.
     */
    public static EntityType<HighElfBlacksmith> HIGH_ELF_BLACKSMITH;
    public static EntityType<HighElfGuard> HIGH_ELF_GUARD;
    public static EntityType<ShipEntity> SHIP;
    public static EntityType<WagonEntity> WAGON;

    private ModEntities() {}

    /**
     * Build and register every entity type. Must run during mod init (the registry is
     * frozen afterwards).
     */
    public static void register() {
        // The four calls are independent: each builds its own key and type and writes only its own
        // field, so their order does not matter.
        registerHighElfBlacksmith();
        registerHighElfGuard();
        registerShip();
        registerWagon();
    }

    private static void registerHighElfBlacksmith() {
        // The same key is passed to build and to Registry.register, so the type's own id matches
        // its registry entry.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves", "high_elf_blacksmith"));

        // The attributes come from createAttributes through JrhElves' attribute event. The hitbox
        // is 0.6 by 2.0 blocks, and the eye height of 1.9 sits just under its top. The tracking
        // range is in chunks, so 8 is 128 blocks.
        EntityType<HighElfBlacksmith> type = EntityType.Builder.of(
                        HighElfBlacksmith::new, MobCategory.CREATURE)
                .sized(0.6F, 2.0F)
                .eyeHeight(1.9F)
                .clientTrackingRange(8)
                .build(key);

        // Registry.register returns the value it was given, so the field and the registry share
        // one instance.
        HIGH_ELF_BLACKSMITH = Registry.register(BuiltInRegistries.ENTITY_TYPE, key, type);
    }

    /**
     * The guard copies the blacksmith's size: a 0.6 by 2.0 box, eye height 1.9 and a tracking
     * range of 8 chunks. Only the constructor differs.
     */
    private static void registerHighElfGuard() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves", "high_elf_guard"));

        EntityType<HighElfGuard> type = EntityType.Builder.of(
                        HighElfGuard::new, MobCategory.CREATURE)
                .sized(0.6F, 2.0F)
                .eyeHeight(1.9F)
                .clientTrackingRange(8)
                .build(key);

        HIGH_ELF_GUARD = Registry.register(BuiltInRegistries.ENTITY_TYPE, key, type);
    }

    /**
     * The ship's box is 16 blocks wide and 2 tall, with eyes at 1.5. Its tracking range of 10
     * chunks (160 blocks) is wider than the elves' 8.
     */
    private static void registerShip() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves", "ship"));
        // Ships are MISC, like boats.
        EntityType<ShipEntity> type = EntityType.Builder.of(ShipEntity::new, MobCategory.MISC)
                .sized(16.0F, 2.0F)
                .eyeHeight(1.5F)
                .clientTrackingRange(10)
                .build(key);
        // The assignment happens after build, so SHIP is null until registerShip has run.
        SHIP = Registry.register(BuiltInRegistries.ENTITY_TYPE, key, type);
    }

    /**
     * The wagon's box is 3 blocks wide and 2 tall, with eye height 1.2, and it shares the ship's
     * tracking range of 10 chunks.
     */
    private static void registerWagon() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves", "wagon"));
        // A storage wagon: MISC like the ship.
        EntityType<WagonEntity> type = EntityType.Builder.of(WagonEntity::new, MobCategory.MISC)
                .sized(3.0F, 2.0F)
                .eyeHeight(1.2F)
                .clientTrackingRange(10)
                .build(key);
        // After this line every entity field in the class is set.
        WAGON = Registry.register(BuiltInRegistries.ENTITY_TYPE, key, type);
    }
}
