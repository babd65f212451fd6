// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: only what the
// mod uses. NeoForge's EntityAttributeCreationEvent fills it through put (a stand-in name).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;

/** The attributes each living entity type starts with. */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        put(EntityTypes.ZOMBIE, Zombie.createAttributes().build());
        put(EntityTypes.ZOMBIFIED_PIGLIN, Zombie.createAttributes().build());
        put(EntityTypes.SKELETON, Skeleton.createAttributes().build());
        put(EntityTypes.SPIDER, Spider.createAttributes().build());
        put(EntityTypes.CREEPER, Creeper.createAttributes().build());
        put(EntityTypes.ENDERMAN, EnderMan.createAttributes().build());
        put(EntityTypes.RAVAGER, Ravager.createAttributes().build());
        put(EntityTypes.PILLAGER, Pillager.createAttributes().build());
        put(EntityTypes.VINDICATOR, Vindicator.createAttributes().build());
        put(EntityTypes.PLAYER, LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).build());
    }

    private DefaultAttributes() {}

    /** The supplier of {@code type}; a living type nobody registered is an error, as in the game. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) throw new IllegalStateException("No attributes registered for " + type);
        return supplier;
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** Registers the attributes of {@code type}, replacing any earlier set. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
