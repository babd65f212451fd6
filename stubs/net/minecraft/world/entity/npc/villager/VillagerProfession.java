// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerProfession: only what the mod uses.
package net.minecraft.world.entity.npc.villager;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

/**
 * A villager job: its name, the job site it holds and the job sites it may take. The vanilla
 * professions register under their {@code minecraft:} ids when this class loads.
 */
public record VillagerProfession(Component name, Predicate<Holder<PoiType>> heldJobSite,
                                 Predicate<Holder<PoiType>> acquirableJobSite) {
    /** The vanilla professions, by key. */
    public static final ResourceKey<VillagerProfession> NONE = createKey("none");
    public static final ResourceKey<VillagerProfession> ARMORER = createKey("armorer");
    public static final ResourceKey<VillagerProfession> BUTCHER = createKey("butcher");
    public static final ResourceKey<VillagerProfession> CARTOGRAPHER = createKey("cartographer");
    public static final ResourceKey<VillagerProfession> CLERIC = createKey("cleric");
    public static final ResourceKey<VillagerProfession> FARMER = createKey("farmer");
    public static final ResourceKey<VillagerProfession> FISHERMAN = createKey("fisherman");
    public static final ResourceKey<VillagerProfession> FLETCHER = createKey("fletcher");
    public static final ResourceKey<VillagerProfession> LEATHERWORKER = createKey("leatherworker");
    public static final ResourceKey<VillagerProfession> LIBRARIAN = createKey("librarian");
    public static final ResourceKey<VillagerProfession> MASON = createKey("mason");
    public static final ResourceKey<VillagerProfession> NITWIT = createKey("nitwit");
    public static final ResourceKey<VillagerProfession> SHEPHERD = createKey("shepherd");
    public static final ResourceKey<VillagerProfession> TOOLSMITH = createKey("toolsmith");
    public static final ResourceKey<VillagerProfession> WEAPONSMITH = createKey("weaponsmith");

    static {
        List<ResourceKey<PoiType>> jobSites = List.of(PoiTypes.ARMORER, PoiTypes.BUTCHER, PoiTypes.CARTOGRAPHER,
                PoiTypes.CLERIC, PoiTypes.FARMER, PoiTypes.FISHERMAN, PoiTypes.FLETCHER, PoiTypes.LEATHERWORKER,
                PoiTypes.LIBRARIAN, PoiTypes.MASON, PoiTypes.SHEPHERD, PoiTypes.TOOLSMITH, PoiTypes.WEAPONSMITH);
        // The jobless may take any job site; a nitwit takes none.
        register(NONE, h -> false, h -> jobSites.stream().anyMatch(h::is));
        register(NITWIT, h -> false, h -> false);
        register(ARMORER, PoiTypes.ARMORER);
        register(BUTCHER, PoiTypes.BUTCHER);
        register(CARTOGRAPHER, PoiTypes.CARTOGRAPHER);
        register(CLERIC, PoiTypes.CLERIC);
        // Minecraft's farmer also carries requested items such as wheat, seeds and bone meal, plus
        // farmland as a secondary job-site block; this stub keeps only the composter job site.
        register(FARMER, PoiTypes.FARMER);
        register(FISHERMAN, PoiTypes.FISHERMAN);
        register(FLETCHER, PoiTypes.FLETCHER);
        register(LEATHERWORKER, PoiTypes.LEATHERWORKER);
        register(LIBRARIAN, PoiTypes.LIBRARIAN);
        register(MASON, PoiTypes.MASON);
        register(SHEPHERD, PoiTypes.SHEPHERD);
        register(TOOLSMITH, PoiTypes.TOOLSMITH);
        register(WEAPONSMITH, PoiTypes.WEAPONSMITH);
    }

    private static ResourceKey<VillagerProfession> createKey(String name) {
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    /** A profession that holds and takes the job site {@code jobSite}. */
    private static void register(ResourceKey<VillagerProfession> key, ResourceKey<PoiType> jobSite) {
        register(key, h -> h.is(jobSite), h -> h.is(jobSite));
    }

    private static void register(ResourceKey<VillagerProfession> key, Predicate<Holder<PoiType>> held,
                                 Predicate<Holder<PoiType>> acquirable) {
        Component name = Component.translatable("entity.minecraft.villager." + key.identifier().getPath());
        // The record built here holds only a name and two job-site tests; Minecraft's profession
        // also carries a work sound, requested items and secondary job-site blocks, none of which
        // this stub sets.
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, key, new VillagerProfession(name, held, acquirable));
    }
}
