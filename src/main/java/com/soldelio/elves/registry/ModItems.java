/*
 * Creates and registers every item under the jrhelves namespace, then registers one creative tab
 * listing most of them. Each item goes through the private register helper, which binds the id
 * into the properties before the factory builds the item. The result is stored in a public static
 * field or in one of two EnumMaps. Spawn eggs read ModEntities' types and the rune stone item
 * reads ModBlocks.RUNE_STONE, so both of those registers must run before this one. Profession shop
 * deeds and their eggs are generated from ProfessionShops' specs, and four more eggs are added by
 * hand.
 */
package com.soldelio.elves.registry;

import com.soldelio.elves.debug.BuildingBlasterItem;
import com.soldelio.elves.debug.CitySpawnerItem;
import com.soldelio.elves.debug.DevTools;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.item.FortDeedItem;
import com.soldelio.elves.item.FortificationDeedItem;
import com.soldelio.elves.item.LibrarianShopDeedItem;
import com.soldelio.elves.item.LibraryDeedItem;
import com.soldelio.elves.item.OfficeDeedItem;
import com.soldelio.elves.item.ProfessionShopDeedItem;
import com.soldelio.elves.item.ShipItem;
import com.soldelio.elves.item.ShopDeedItem;
import com.soldelio.elves.item.ShrineDeedItem;
import com.soldelio.elves.item.TavernDeedItem;
import com.soldelio.elves.item.TheaterDeedItem;
import com.soldelio.elves.item.TownCenterDeedItem;
import com.soldelio.elves.item.TradeOfficeDeedItem;
import com.soldelio.elves.item.WagonItem;
import com.soldelio.elves.item.WellDeedItem;
import com.soldelio.elves.structure.OfficeGenerator;
import com.soldelio.elves.structure.ProfessionShops;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.TypedEntityData;

/**
 * This mod's custom items. Every item is registered the same way: map the item id to a
 * key, build the {@link Item.Properties} with {@code setId(key)}, then register. One
 * creative tab holds everything.
 */
public final class ModItems {

    /**
     * Like every item field here, this stays null until register() assigns it.
     */
    public static Item HIGH_ELF_BLACKSMITH_SPAWN_EGG;
    /** The blacksmith shop deed. */
    public static Item DEED_SHOP;
    /**
     * These fields are declared but register() never assigns them, so they stay null.
     */
    public static Item DEED_ADMIN;
    public static Item DEED_FORTIFICATION;
    public static Item BUILDING_BLASTER;
    public static Item CITY_SPAWNER;
    public static Item TAVERN_DEED;
    public static Item WELL_DEED;
    public static Item LIBRARIAN_SHOP_DEED;
    public static Item LIBRARY_DEED;
    public static Item SHRINE_DEED;
    public static Item THEATER_DEED;
    /** One shop deed per profession shop spec. */
    public static final Map<ElfProfession, Item> PROFESSION_SHOP_DEEDS = new EnumMap<>(ElfProfession.class);
    /** A spawn egg per shop profession, its entity data stamped with that profession. */
    public static final Map<ElfProfession, Item> PROFESSION_SPAWN_EGGS = new EnumMap<>(ElfProfession.class);

    /** The rune stone item (placed as the mod's rune-stone block). */
    public static Item RUNE_STONE_ITEM;
    public static Item DEED_OFFICE_DEED;
    public static Item RECRUITMENT_OFFICE_DEED;

    /** The High Elf Guard spawn egg. */
    public static Item HIGH_ELF_GUARD_SPAWN_EGG;
    public static Item FORT_DEED;
    public static Item GUARD_TOWER_DEED;
    public static Item LARGE_GUARD_TOWER_DEED;

    /** The town-center deed. */
    public static Item TOWN_CENTER_DEED;
    public static Item TRADE_OFFICE_DEED;
    /** The ship item. */
    public static Item SHIP;
    /** The wagon item. */
    public static Item WAGON;
    /**
     * register() does not assign this field, so it stays null.
     */
    public static Item HIGH_ELF_COLONIST_SPAWN_EGG;

    private ModItems() {}

    /**
     * Build and register every item. Must run during mod init, while Minecraft's
     * registries are still open.
     */
    public static void register() {
        // The CompoundTag is empty, so this egg has no EggProfession entry, unlike the profession
        // and guard eggs built below.
        HIGH_ELF_BLACKSMITH_SPAWN_EGG = register("high_elf_blacksmith_spawn_egg",
                SpawnEggItem::new,
                new Item.Properties()
                        // A spawn egg spawns the entity from its ENTITY_DATA component,
                        // so bind it to our entity type here.
                        .component(DataComponents.ENTITY_DATA,
                                TypedEntityData.of(ModEntities.HIGH_ELF_BLACKSMITH, new CompoundTag())));

        // Every deed stacks to 64 and receives a ChatFormatting colour plus a line of text in its
        // constructor. Only the item class, colour and text vary from deed to deed.
        DEED_SHOP = register("deed_shop",
                p -> new ShopDeedItem(p, ChatFormatting.BLUE,
                        "Founds an Elven Blacksmith Shop and its two smiths"),
                new Item.Properties().stacksTo(64));

        TAVERN_DEED = register("tavern_deed",
                p -> new TavernDeedItem(p, ChatFormatting.AQUA,
                        "Raises an Elven Tavern and sets the town's evening anchor"),
                new Item.Properties().stacksTo(64));
        WELL_DEED = register("well_deed",
                p -> new WellDeedItem(p, ChatFormatting.DARK_AQUA,
                        "Raises an Elven Well and sets the town's midday anchor"),
                new Item.Properties().stacksTo(64));
        LIBRARIAN_SHOP_DEED = register("librarian_shop_deed",
                p -> new LibrarianShopDeedItem(p, ChatFormatting.LIGHT_PURPLE,
                        "Founds a Librarian's Study and its librarian"),
                new Item.Properties().stacksTo(64));
        LIBRARY_DEED = register("library_deed",
                p -> new LibraryDeedItem(p, ChatFormatting.DARK_PURPLE,
                        "Raises a public Elven Library (a reading anchor, no residents)"),
                new Item.Properties().stacksTo(64));
        SHRINE_DEED = register("shrine_deed",
                p -> new ShrineDeedItem(p, ChatFormatting.YELLOW,
                        "Raises a public Elven Shrine (a worship anchor, no residents)"),
                new Item.Properties().stacksTo(64));
        THEATER_DEED = register("theater_deed",
                p -> new TheaterDeedItem(p, ChatFormatting.DARK_RED,
                        "Raises a public Elven Theater (stage, wings, and a matinee)"),
                new Item.Properties().stacksTo(64));

        // One shop deed + spawn egg per profession shop spec (ProfessionShops' registry).
        for (ProfessionShops.Spec spec : ProfessionShops.all().values()) {
            // This upper-cases only the first character and keeps the rest, so an id such as
            // "fletcher" becomes "Fletcher". An empty id would make substring(0, 1) throw
            // StringIndexOutOfBoundsException.
            String pretty = spec.id().substring(0, 1).toUpperCase(Locale.ROOT) + spec.id().substring(1);
            // The registered name is the spec id plus "_shop_deed". If two specs share a
            // profession, the EnumMap keeps only the later deed, although both are still
            // registered.
            PROFESSION_SHOP_DEEDS.put(spec.profession(), register(spec.id() + "_shop_deed",
                    p -> new ProfessionShopDeedItem(p, ChatFormatting.DARK_GREEN,
                            "Founds an Elven " + pretty + "'s shop and its resident", spec.profession()),
                    new Item.Properties().stacksTo(64)));
            // The egg name follows the pattern high_elf_<id>_spawn_egg. The egg carries the spec's
            // profession in its EggProfession tag.
            PROFESSION_SPAWN_EGGS.put(spec.profession(),
                    registerProfessionEgg("high_elf_" + spec.id() + "_spawn_egg", spec.profession()));
        }
        // These four eggs are added after the loop. A put here replaces any entry the loop already
        // made for the same profession, but the loop's item stays registered.
        PROFESSION_SPAWN_EGGS.put(ElfProfession.ARMORER, registerProfessionEgg(
                "high_elf_armorer_spawn_egg", ElfProfession.ARMORER));
        PROFESSION_SPAWN_EGGS.put(ElfProfession.LIBRARIAN, registerProfessionEgg(
                "high_elf_librarian_spawn_egg", ElfProfession.LIBRARIAN));
        PROFESSION_SPAWN_EGGS.put(ElfProfession.TOOLSMITH, registerProfessionEgg(
                "high_elf_toolsmith_spawn_egg", ElfProfession.TOOLSMITH));
        PROFESSION_SPAWN_EGGS.put(ElfProfession.EXPEDITION_MASTER, registerProfessionEgg(
                "high_elf_expedition_master_spawn_egg", ElfProfession.EXPEDITION_MASTER));

        // Both offices use OfficeDeedItem, and the OfficeGenerator.Office argument selects which
        // office a deed raises.
        DEED_OFFICE_DEED = register("deed_office_deed",
                p -> new OfficeDeedItem(p, ChatFormatting.GREEN,
                        "Founds the Elven Deed Office -- the Architect sells every deed for raw materials",
                        OfficeGenerator.Office.DEED_OFFICE),
                new Item.Properties().stacksTo(64));
        RECRUITMENT_OFFICE_DEED = register("recruitment_office_deed",
                p -> new OfficeDeedItem(p, ChatFormatting.DARK_GREEN,
                        "Founds the Elven Recruitment Office -- the recruiter sells hands and guards",
                        OfficeGenerator.Office.RECRUITMENT_OFFICE),
                new Item.Properties().stacksTo(64));

        // The guard egg uses the same EggProfession key as registerProfessionEgg, but it is bound
        // to HIGH_ELF_GUARD instead of the blacksmith type.
        CompoundTag guardTag = new CompoundTag();
        guardTag.putString("EggProfession", ElfProfession.GUARD.name());
        HIGH_ELF_GUARD_SPAWN_EGG = register("high_elf_guard_spawn_egg", SpawnEggItem::new,
                new Item.Properties().component(DataComponents.ENTITY_DATA,
                        TypedEntityData.of(
                                ModEntities.HIGH_ELF_GUARD, guardTag)));

        // The fort deed has its own item class. The two tower deeds below share
        // FortificationDeedItem and differ only by their Kind value, text and colour.
        FORT_DEED = register("fort_deed",
                p -> new FortDeedItem(p, ChatFormatting.DARK_BLUE,
                        "Raises the 33x33 garden-courtyard Elven Fort garrisoned by four guards"),
                new Item.Properties().stacksTo(64));
        GUARD_TOWER_DEED = register("guard_tower_deed",
                p -> new FortificationDeedItem(p, ChatFormatting.GRAY,
                        "Raises a 9x9 Elven Guard Tower watched by two guards",
                        FortificationDeedItem.Kind.GUARD_TOWER),
                new Item.Properties().stacksTo(64));
        LARGE_GUARD_TOWER_DEED = register("large_guard_tower_deed",
                p -> new FortificationDeedItem(p, ChatFormatting.DARK_GRAY,
                        "Raises a 13x13 Elven Large Guard Tower watched by three guards",
                        FortificationDeedItem.Kind.LARGE_GUARD_TOWER),
                new Item.Properties().stacksTo(64));

        // The town-center and trade-office deeds follow the same pattern: a dedicated item class
        // and a stack of 64.
        TOWN_CENTER_DEED = register("town_center_deed",
                p -> new TownCenterDeedItem(p, ChatFormatting.LIGHT_PURPLE,
                        "Founds an elven town: raises the rune pillar that becomes its center"),
                new Item.Properties().stacksTo(64));

        TRADE_OFFICE_DEED = register("trade_office_deed",
                p -> new TradeOfficeDeedItem(p, ChatFormatting.GOLD,
                        "Raises the Trade Office + Expedition Master -- the colonization capstone"),
                new Item.Properties().stacksTo(64));

        // Unlike the deeds, the ship and wagon items stack to 1.
        SHIP = register("ship", ShipItem::new, new Item.Properties().stacksTo(1));
        WAGON = register("wagon", WagonItem::new, new Item.Properties().stacksTo(1));

        // The rune stone's block item.
        RUNE_STONE_ITEM = register("rune_stone", p -> new BlockItem(ModBlocks.RUNE_STONE, p),
                new Item.Properties());

        // The developer tools exist only while DevTools.DEV_TOOLS is on; the shipped build has none.
        if (DevTools.DEV_TOOLS) {
            // When DevTools.DEV_TOOLS is off, these two fields stay null. The creative tab below
            // never lists them in either case.
            BUILDING_BLASTER = register("building_blaster", BuildingBlasterItem::new, new Item.Properties().stacksTo(1));
            CITY_SPAWNER = register("city_spawner", CitySpawnerItem::new, new Item.Properties().stacksTo(1));
        }

        // One creative tab for everything.
        ResourceKey<CreativeModeTab> tabKey = ResourceKey.create(
                Registries.CREATIVE_MODE_TAB,
                Identifier.fromNamespaceAndPath("jrhelves", "main"));
        // The icon supplier and the displayItems lambda are stored, not run, here. They read the
        // item fields later, when the tab is built, so DEED_SHOP must be assigned by then.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, tabKey, CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.jrhelves.main"))
                .icon(() -> new ItemStack(DEED_SHOP))
                .displayItems((params, output) -> {
                    // Items appear in the tab in the order they are accepted here.
                    output.accept(HIGH_ELF_BLACKSMITH_SPAWN_EGG);
                    output.accept(DEED_SHOP);
                    output.accept(LIBRARIAN_SHOP_DEED);
                    output.accept(TAVERN_DEED);
                    output.accept(WELL_DEED);
                    output.accept(LIBRARY_DEED);
                    output.accept(SHRINE_DEED);
                    output.accept(THEATER_DEED);
                    // EnumMap iterates in ElfProfession declaration order, not insertion order, so
                    // the profession deeds and eggs appear in enum order.
                    PROFESSION_SHOP_DEEDS.values().forEach(output::accept);
                    PROFESSION_SPAWN_EGGS.values().forEach(output::accept);
                    output.accept(DEED_OFFICE_DEED);
                    output.accept(RECRUITMENT_OFFICE_DEED);
                    output.accept(FORT_DEED);
                    output.accept(GUARD_TOWER_DEED);
                    output.accept(LARGE_GUARD_TOWER_DEED);
                    output.accept(TOWN_CENTER_DEED);
                    output.accept(TRADE_OFFICE_DEED);
                    output.accept(HIGH_ELF_GUARD_SPAWN_EGG);
                    output.accept(SHIP);
                    output.accept(WAGON);
                })
                .build());
    }

    /** A spawn egg whose entity data is stamped with the given profession. */
    private static Item registerProfessionEgg(String name, ElfProfession profession) {
        // Every profession egg uses the blacksmith entity type. The profession is told apart only
        // by this EggProfession string, which is the enum constant's name(); for example, ARMORER
        // is stored as "ARMORER", so renaming a constant changes the stored value.
        CompoundTag tag = new CompoundTag();
        tag.putString("EggProfession", profession.name());
        return register(name, SpawnEggItem::new, new Item.Properties().component(
                DataComponents.ENTITY_DATA,
                TypedEntityData.of(
                        ModEntities.HIGH_ELF_BLACKSMITH, tag)));
    }

    /**
     * Register one item. {@code factory} receives the {@link Item.Properties} with the
     * item id already bound via {@code setId}.
     */
    private static Item register(String name, Function<Item.Properties, Item> factory,
                                 Item.Properties props) {
        // Every item id is placed in the jrhelves namespace.
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("jrhelves", name));
        // setId is applied before the factory runs, so the item is constructed with its id already
        // present in its properties.
        Item item = factory.apply(props.setId(key));
        // The registered instance is returned so callers can store it in a field or map.
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }
}
