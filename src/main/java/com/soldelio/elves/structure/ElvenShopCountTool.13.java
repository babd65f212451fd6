package com.soldelio.elves.structure;

import com.soldelio.elves.block.CatalogLecternBlock;
import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.schedule.ElfScheduler;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.mojang.serialization.DynamicOps;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * These are static checks meant to run without a server. Each check takes a label, a condition and
 * a detail string shown on failure.
 */
public final class ElvenShopCountTool {

    /**
     * This guard makes bindItemComponents run its work once.
     */
    private static boolean componentsBound;

    /**
     * This guard makes registerModBlocksHeadless run its work once, including after a caught
     * reflective failure.
     */
    private static boolean modBlocksRegistered;

    /**
     * These checks cover the departure window: it is closed by default and open until an exclusive
     * deadline. Only residents gather. The codec drops the window. An unloaded resident still
     * works its schedule while the window is open.
     */
    private static void departureSpectacleTests() {
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        BlockPos gather = new BlockPos(10, 64, 0);
        BlockPos gaze = new BlockPos(22, 64, 0);

        check("SPECTACLE: no window by default", !town.departureActive(0L), "");
        town.startDeparture(1100L, gather, gaze);
        // The deadline is exclusive: started with 1100, the window is open at 1000 and already
        // closed at 1100.
        check("SPECTACLE: window open inside the send-off (gather + gaze set), closed at the deadline",
                town.departureActive(1000L) && gather.equals(town.departureGather())
                        && gaze.equals(town.departureGaze())
                        && !town.departureActive(1100L) && !town.departureActive(5000L), "");

        // Population: residents (Trader/Smith) gather; fixtures never do.
        ElfRecord resident = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5),
                new BlockPos(6, 64, 6), new BlockPos(7, 64, 7), ElfRole.TRADER, ElfProfession.BUTCHER,
                ElfState.IDLE, 1, 0, null, null);
        ElfRecord smith = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5),
                new BlockPos(6, 64, 6), new BlockPos(7, 64, 7), ElfRole.SMITH, ElfProfession.WEAPONSMITH,
                ElfState.IDLE, 1, 0, null, null);
        ElfRecord architect = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5), null, null,
                ElfRole.TRADER, ElfProfession.DEED_CLERK, ElfState.IDLE, 1, 0, null, null);
        ElfRecord master = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5), null, null,
                ElfRole.TRADER, ElfProfession.EXPEDITION_MASTER, ElfState.IDLE, 1, 0, null, null);
        ElfRecord guard = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5), null, null,
                ElfRole.SMITH, ElfProfession.GUARD, ElfState.IDLE, 1, 0, null, null);
        check("SPECTACLE: residents (butcher, weaponsmith) gather during the window",
                ElfScheduler.watchesDeparture(town, resident, 1000L)
                        && ElfScheduler.watchesDeparture(town, smith, 1000L), "");
        check("SPECTACLE: fixtures (Architect, Expedition Master) and guards NEVER gather; no town or"
                        + " no record never gathers",
                !ElfScheduler.watchesDeparture(town, architect, 1000L)
                        && !ElfScheduler.watchesDeparture(town, master, 1000L)
                        && !ElfScheduler.watchesDeparture(town, guard, 1000L)
                        && !ElfScheduler.watchesDeparture(null, resident, 1000L)
                        && !ElfScheduler.watchesDeparture(town, null, 1000L), "");
        // Once the deadline passes nobody gathers any more.
        check("SPECTACLE: the overlay clears when the window ends -- nobody gathers after the"
                        + " deadline (next stagger tick hands the normal plan back)",
                !ElfScheduler.watchesDeparture(town, resident, 1100L), "");

        // Not persisted: the codec round-trip drops the window.
        Tag tag = TownRecord.CODEC.encodeStart((DynamicOps<Tag>) NbtOps.INSTANCE, town).getOrThrow();
        TownRecord reloaded = TownRecord.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        check("SPECTACLE: transient -- the town codec round-trip DROPS the window (a reload"
                        + " mid-send-off just ends the show; town truth is untouched)",
                !reloaded.departureActive(1000L) && reloaded.departureGather() == null, "");

        // Ambient records are untouched across the window: an unloaded resident inside an open
        // window is ticked through the real scheduler and must still work at its job site.
        resident.setScheduleTemplateId("high_elf_butcher");
        resident.setTownId(town.townId());
        // The window has to stay open for every tick of the loop below, or the check would pass
        // without testing the overlay.
        town.startDeparture(Long.MAX_VALUE, gather, gaze); // open-ended: hold the window -- no drift mid-check
        ElfState departureState = ElfState.WORK;
        BlockPos toBenchStamp = new BlockPos(6, 64, 6);    // the resident's job site
        int stagger = 20;
        // The bound is inclusive: 6000..6020 is 21 ticks, one full stagger of 20 plus one.
        for (long t = 6000L; t <= 6000 + stagger; t++) {
            ElfScheduler.tickRecord(resident, t, town);
        }
        check("SPECTACLE: AMBIENT records are untouched -- with the window open, the unloaded"
                        + " resident still WORKs its schedule and stamps the JOB SITE (never the gather"
                        + " point, never a mutated currentState)",
                resident.currentState() == departureState && toBenchStamp.equals(resident.lastKnownPos())
                        && !gather.equals(resident.lastKnownPos()), resident.lastKnownPos() + "");
    }

    /**
     * This runs the action and always returns true, so a side effect can sit inside a boolean &&
     * chain.
     */
    private static boolean sideEffect(Runnable action) {
        action.run();
        return true;
    }

    /**
     * This runs once. The flag is set only after every pending component has been applied, so an
     * exception leaves it false and a later call retries.
     */
    private static void bindItemComponents() {
        if (componentsBound) {
            return;
        }
        HolderLookup.Provider provider = VanillaRegistries.createWorldLookup();
        for (DataComponentInitializers.PendingComponents<?> pending
                : BuiltInRegistries.DATA_COMPONENT_INITIALIZERS.build(provider)) {
            pending.apply();
        }
        componentsBound = true;
    }

    // True when no block of the manifest carries a vanilla POI type.
    private static boolean noVanillaPoi(List<BlockPlacement> manifest) {
        return manifest.stream().noneMatch(p -> PoiTypes.forState(p.state()).isPresent());
    }

    // An office holds exactly one empty catalog lectern at the given cell, facing the given way,
    // with no vanilla lectern, no chiseled bookshelf and open air above it.
    private static void officeLecternChecks(String label, Map<BlockPos, BlockState> at,
                                            BlockPos lectern, Direction facing) {
        long catalogLecterns = at.values().stream()
                .filter(s -> s.getBlock() instanceof CatalogLecternBlock).count();
        long vanillaLecterns = at.values().stream().filter(s -> s.is(Blocks.LECTERN)).count();
        long chiseled = at.values().stream().filter(s -> s.is(Blocks.CHISELED_BOOKSHELF)).count();
        BlockState here = at.getOrDefault(lectern, Blocks.AIR.defaultBlockState());
        // This uses get, not getOrDefault, so the cell above the lectern must be listed in the
        // manifest as air. An unlisted cell yields null and fails the check.
        BlockState above = at.get(lectern.above());
        check(label + " 2.3.1: exactly ONE catalog lectern, AT " + lectern.toShortString()
                        + " (the old pedestal cell), facing " + facing + ", empty (book bound at placement)",
                catalogLecterns == 1 && here.is(ModBlocks.CATALOG_LECTERN)
                        && here.getValue(LecternBlock.FACING) == facing
                        && !here.getValue(LecternBlock.HAS_BOOK),
                catalogLecterns + " catalog lecterns; at pos: " + here);
        check(label + " 2.3.1: NO vanilla Blocks.LECTERN, ZERO chiseled bookshelves, NO quartz pillar"
                        + " at the pedestal cell, and the old shelf cell above the lectern is hall AIR",
                vanillaLecterns == 0 && chiseled == 0 && !here.is(Blocks.QUARTZ_PILLAR)
                        && above != null && above.isAir(),
                vanillaLecterns + " vanilla lecterns / " + chiseled + " chiseled / above=" + above);
    }

    // Catalog lectern checks: registration, no POI, pricing, generated and placed paths on all
    // four rotations, and a scan of the sources and resources that bind and describe it.
    private static void catalogLecternTests() {
        Block block = ModBlocks.CATALOG_LECTERN;

        // 1. Registration: jrhelves:catalog_lectern, a LecternBlock, and not Blocks.LECTERN.
        check("CATALOG LECTERN: jrhelves:catalog_lectern is registered, IS-A LecternBlock (vanilla"
                        + " behavior + book UI), and is NOT Blocks.LECTERN",
                block instanceof CatalogLecternBlock && block instanceof LecternBlock
                        && block != Blocks.LECTERN
                        && "jrhelves:catalog_lectern".equals(String.valueOf(
                        BuiltInRegistries.BLOCK.getKey(block))),
                String.valueOf(BuiltInRegistries.BLOCK.getKey(block)));

        // 2. No POI: not one state has a vanilla POI type.
        int states = 0;
        int poiStates = 0;
        for (BlockState s : block.getStateDefinition().getPossibleStates()) {
            states++;
            // Both POI lookups are consulted, so a state that either one reports is counted.
            if (PoiTypes.forState(s).isPresent() || PoiTypes.hasPoi(s)) {
                poiStates++;
            }
        }
        Optional<Holder<PoiType>> vanillaPoi =
                PoiTypes.forState(Blocks.LECTERN.defaultBlockState());
        // A LecternBlock has 4 facings × powered × has_book, so 16 states. The vanilla lectern
        // resolving to LIBRARIAN shows that forState really reports POIs, so the zero count is
        // meaningful.
        check("CATALOG LECTERN: NOT part of ANY vanilla POI type (forState empty for all " + states
                        + " states) -- while the vanilla lectern IS minecraft:librarian (the check bites)",
                states == 16 && poiStates == 0 && vanillaPoi.isPresent()
                        && vanillaPoi.get().is(PoiTypes.LIBRARIAN),
                states + " states, " + poiStates + " with a POI");

        // 3. Priced like any other block: one lectern's bill lines equal a vanilla
        // lectern's, and no office manifest carries a freeloader.
        Map<ElvenDeedCurrency, Integer> oneVanilla =
                ElvenDeedBill.compute(List.of(
                        new BlockPlacement(BlockPos.ZERO,
                                Blocks.LECTERN.defaultBlockState())), 0, 0, 0).lines();
        Map<ElvenDeedCurrency, Integer> oneCatalog =
                ElvenDeedBill.compute(List.of(
                        new BlockPlacement(BlockPos.ZERO,
                                block.defaultBlockState())), 0, 0, 0).lines();
        check("CATALOG LECTERN: priced EXACTLY like a vanilla lectern (same bill lines)",
                !oneCatalog.isEmpty() && oneCatalog.equals(oneVanilla),
                oneCatalog + " vs " + oneVanilla);
        check("CATALOG LECTERN: neither office manifest has a freeloader (nothing is free)",
                ElvenDeedBill
                            .freeloaders(DeedOfficeGenerator.generate()).isEmpty()
                        && ElvenDeedBill
                            .freeloaders(TradeOfficeGenerator.generate()).isEmpty(),
                "");

        // 4. Generated path (identity orientation) and placed path on all four rotations both
        // resolve to exactly one catalog lectern at site.world(lectern), facing the hall.
        record OfficeSpec(String name, Supplier<List<BlockPlacement>> gen,
                          int size, BlockPos lectern, Direction facing) {}
        List<OfficeSpec> offices = List.of(
                new OfficeSpec("DEED OFFICE", DeedOfficeGenerator::generate, 17,
                        DeedOfficeGenerator.CATALOG_LECTERN, DeedOfficeGenerator.CATALOG_LECTERN_FACING),
                new OfficeSpec("TRADE OFFICE", TradeOfficeGenerator::generate, 21,
                        TradeOfficeGenerator.CATALOG_LECTERN, TradeOfficeGenerator.CATALOG_LECTERN_FACING));
        // The coordinates are non-zero on every axis, so a mix-up between origin and local
        // positions cannot pass by coincidence.
        BlockPos clicked = new BlockPos(1000, 70, -2000);
        for (OfficeSpec office : offices) {
            List<BlockPlacement> manifest = office.gen().get();

            // GENERATED path: identity orientation, the lectern at site.world(lectern).
            SitePlacement gen = SitePlacement.at(clicked, Direction.NORTH, Direction.NORTH, office.size());
            Map<BlockPos, BlockState> genWorld = worldMap(gen, manifest);
            // An unlisted lectern cell reads as air and fails the block check rather than
            // throwing.
            BlockState g = genWorld.getOrDefault(gen.world(office.lectern()), Blocks.AIR.defaultBlockState());
            long gLecterns = genWorld.values().stream()
                    .filter(s -> s.getBlock() instanceof CatalogLecternBlock).count();
            long gShelves = genWorld.values().stream().filter(s -> s.is(Blocks.CHISELED_BOOKSHELF)).count();
            boolean genOk = gen.rotation() == Rotation.NONE
                    && g.is(ModBlocks.CATALOG_LECTERN)
                    && g.getValue(LecternBlock.FACING) == office.facing()
                    && gLecterns == 1 && gShelves == 0;
            check(office.name() + " GENERATED path (Rotation.NONE): catalog lectern at"
                            + " site.world(lectern), facing " + office.facing() + ", 0 chiseled"
                            + " shelves", genOk,
                    "lecterns " + (genOk ? 1 : 0) + "/1, shelves remaining " + gShelves);

            int good = 0;
            StringBuilder bad = new StringBuilder();
            // All four horizontal fronts are tried. The expected facing is the generator's facing
            // turned by the same rotation, and all 4 must pass.
            for (Direction front : Direction.Plane.HORIZONTAL) {
                SitePlacement site = SitePlacement.at(clicked, Direction.NORTH, front, office.size());
                Map<BlockPos, BlockState> world = worldMap(site, manifest);
                BlockState s = world.getOrDefault(site.world(office.lectern()), Blocks.AIR.defaultBlockState());
                // The count runs over the whole placed map, so a second lectern anywhere fails the
                // check, not just a wrong block at the lectern cell.
                long lecterns = world.values().stream()
                        .filter(x -> x.getBlock() instanceof CatalogLecternBlock).count();
                long shelves = world.values().stream().filter(x -> x.is(Blocks.CHISELED_BOOKSHELF)).count();
                if (s.is(ModBlocks.CATALOG_LECTERN)
                        && s.getValue(LecternBlock.FACING) == site.rotation().rotate(office.facing())
                        && lecterns == 1 && shelves == 0) {
                    good++;
                } else {
                    // Each failing rotation and its actual state are collected for the failure
                    // detail.
                    bad.append(site.rotation()).append(':').append(s).append(' ');
                }
            }
            check(office.name() + " PLACED path: catalog lectern at site.world(lectern) with"
                            + " facing == rotation.rotate(" + office.facing() + ") for ALL 4"
                            + " rotations", good == 4, good + "/4 " + bad.toString().trim());
        }

        // 5. Source scan: the shared writer uses tryPlaceBook (empty) and setBook (occupied),
        // swallows nothing, and every office-book write site routes through it.
        try {
            // The paths are relative, so the scan only works when run from the project root. Any
            // unreadable file jumps to the catch and skips every later scan check.
            Path root = Path.of("src", "main", "java", "com", "jrh", "elves");
            String helper = Files.readString(
                    root.resolve("economy").resolve("CatalogLectern.java"));
            check("CATALOG LECTERN: the shared writer uses vanilla LecternBlock.tryPlaceBook (empty)"
                            + " and LecternBlockEntity.setBook (occupied -- rewrite every bind)",
                    helper.contains("LecternBlock.tryPlaceBook(null, level, pos, state, book)")
                            && helper.contains("lectern.setBook(book);"), "");
            // This is a plain substring test, so the word "catch" anywhere in the file, even in a
            // comment, fails it.
            check("CATALOG LECTERN: the shared writer has NO catch (a failure is a counted MISS,"
                            + " never swallowed)", !helper.contains("catch") && !helper.contains("try {"),
                    "");
            String office = Files.readString(
                    root.resolve("item").resolve("OfficeDeedItem.java"));
            String trade = Files.readString(
                    root.resolve("item").resolve("TradeOfficeDeedItem.java"));
            check("CATALOG LECTERN: Deed Office deed binds via CatalogLectern.bind at"
                            + " site.world(DeedOfficeGenerator.CATALOG_LECTERN) and WARNs on a miss",
                    office.contains("site.world(DeedOfficeGenerator.CATALOG_LECTERN)")
                            && office.contains("CatalogLectern.bind(") && office.contains("if (!book.ok())")
                            && office.contains("LOGGER.warn(")
                            && !office.contains("ChiseledBookShelfBlockEntity"), "");
            check("CATALOG LECTERN: Trade Office deed binds via CatalogLectern.bind at"
                            + " site.world(TradeOfficeGenerator.CATALOG_LECTERN) and WARNs on a miss",
                    trade.contains("site.world(TradeOfficeGenerator.CATALOG_LECTERN)")
                            && trade.contains("CatalogLectern.bind(") && trade.contains("if (!book.ok())")
                            && trade.contains("LOGGER.warn(")
                            && !trade.contains("ChiseledBookShelfBlockEntity"), "");
            // No bypass: every source file that creates an office book also calls CatalogLectern.bind.
            List<String> bypass = new ArrayList<>();
            // try-with-resources closes the directory walk even when a read throws.
            try (Stream<Path> files = Files.walk(root)) {
                // The cast lets a for-each run over the stream, so the IOException from readString
                // reaches the outer catch instead of being trapped in a lambda.
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                    String name = p.getFileName().toString();
                    // Files are skipped by name alone, so any same-named file anywhere under the
                    // root is skipped too.
                    if (name.equals("ElvenDeedCatalogBook.java")
                            || name.equals("ColonyManifestBook.java")
                            || name.equals("ElvenShopCountTool.java")) {
                        continue; // the book factories and this tool itself
                    }
                    String src = Files.readString(p);
                    // Any call to bind anywhere in the file satisfies this. It does not check that
                    // the created book is the one passed to bind.
                    boolean writesBook = src.contains("ElvenDeedCatalogBook.createBook(")
                            || src.contains("ColonyManifestBook.createBook(");
                    if (writesBook && !src.contains("CatalogLectern.bind(")) {
                        bypass.add(name);
                    }
                }
            }
            check("CATALOG LECTERN: EVERY office-book write site routes through CatalogLectern.bind",
                    bypass.isEmpty(), bypass.toString());

            // Registration + models + loot + content hooks.
            String blocks = Files.readString(root.resolve("registry").resolve("ModBlocks.java"));
            check("CATALOG LECTERN: registered on the VANILLA lectern block-entity type"
                            + " (BlockEntityTypes.LECTERN.addValidBlock -- reuses book storage/UI/renderer)",
                    blocks.contains("BlockEntityTypes.LECTERN.addValidBlock(CATALOG_LECTERN);")
                            && blocks.contains("registerCatalogLectern();"), "");
            Path res = Path.of("src", "main", "resources");
            String loot = Files.readString(
                    res.resolve("data/jrhelves/loot_table/blocks/catalog_lectern.json"));
            String state = Files.readString(
                    res.resolve("assets/jrhelves/blockstates/catalog_lectern.json"));
            String lang = Files.readString(
                    res.resolve("assets/jrhelves/lang/en_us.json"));
            check("CATALOG LECTERN: blockstate -> vanilla lectern model (4 facings), loot drops a plain"
                            + " vanilla lectern, lang name present",
                    state.contains("\"model\": \"minecraft:block/lectern\"")
                            && state.contains("facing=west")
                            && loot.contains("\"name\": \"minecraft:lectern\"")
                            && lang.contains("\"block.jrhelves.catalog_lectern\""), "");
            String seeder = Files.readString(
                    root.resolve("town").resolve("SeedNaturalTown.java"));
            check("CATALOG LECTERN: the natural seeder raises the DEED OFFICE through its deed"
                            + " (so the generated path runs the same bind); the Trade Office is"
                            + " NOT a seeder plot",
                    seeder.contains("new Plot(\"deed_office\"")
                            && seeder.contains("case \"deed_office\" -> ModItems.DEED_OFFICE_DEED")
                            && !seeder.contains("new Plot(\"trade_office\""), "");
        } catch (IOException e) {
            check("CATALOG LECTERN: source scan readable", false, e.toString());
        }
    }

    /**
     * Positions are the site origin offset by each placement from site.apply. When two placements
     * share a cell, the later one wins.
     */
    private static Map<BlockPos, BlockState> worldMap(SitePlacement site, List<BlockPlacement> manifest) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (BlockPlacement p : site.apply(manifest)) {
            out.put(site.origin().offset(p.pos()), p.state());
        }
        return out;
    }

    // Server-free block registration: briefly unfreezes the block registry by reflection,
    // registers the catalog lectern, binds its holder and refreezes.
    public static void registerModBlocksHeadless() {
        if (modBlocksRegistered) {
            return;
        }
        try {
            MappedRegistry<Block> reg =
                    (MappedRegistry<Block>) BuiltInRegistries.BLOCK;
            Field frozen = MappedRegistry.class.getDeclaredField("frozen");
            Field holders = MappedRegistry.class.getDeclaredField("unregisteredIntrusiveHolders");
            frozen.setAccessible(true);
            holders.setAccessible(true);
            frozen.setBoolean(reg, false);
            holders.set(reg, new IdentityHashMap<>());
            ModBlocks.registerCatalogLectern();
            Block block = ModBlocks.CATALOG_LECTERN;
            Holder.Reference<Block> holder = block.builtInRegistryHolder();
            Method bindValue =
                    Holder.Reference.class.getDeclaredMethod("bindValue", Object.class);
            Method bindTags =
                    Holder.Reference.class.getDeclaredMethod("bindTags", Collection.class);
            bindValue.setAccessible(true);
            bindTags.setAccessible(true);
            // The holder gets its value and an empty tag set so that holder lookups and tag checks
            // on the block do not fail as unbound.
            bindValue.invoke(holder, block);
            bindTags.invoke(holder, Set.of());
            // Any holder still pending was created but never registered. The IllegalStateException
            // is not a ReflectiveOperationException, so it escapes the catch, the registry stays
            // unfrozen and modBlocksRegistered stays false.
            Map<?, ?> pending = (Map<?, ?>) holders.get(reg);
            if (!pending.isEmpty()) {
                throw new IllegalStateException("unregistered intrusive holders left: " + pending.values());
            }
            holders.set(reg, null);
            frozen.setBoolean(reg, true);
            // Register and initialise every state of the new block.
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                Block.BLOCK_STATE_REGISTRY.add(state);
                state.initCache();
            }
        } catch (ReflectiveOperationException e) {
            check("HEADLESS: jrhelves:catalog_lectern registration", false, e.toString());
        }
        // This is also reached after a caught reflective failure, so a failed registration is
        // reported once and never retried.
        modBlocksRegistered = true;
    }

    // True when the manifest holds no banned block and no red bed.
    private static boolean publicBuildingClean(List<BlockPlacement> manifest, List<Block> banned) {
        // A red bed is always rejected, whatever the banned list holds. An empty manifest passes.
        return manifest.stream().noneMatch(p -> banned.stream().anyMatch(b -> p.state().is(b))
                || p.state().is((Block) Blocks.BED.red()));
    }

    // A tile one may stand on: air or red/light blue carpet at the feet, air above, and a
    // non-air block beneath.
    private static boolean standable(List<BlockPlacement> manifest, BlockPos tile) {
        Map<BlockPos, BlockState> at = new HashMap<>();
        for (BlockPlacement p : manifest) {
            at.put(p.pos(), p.state());
        }
        BlockState feet = at.getOrDefault(tile, Blocks.AIR.defaultBlockState());
        return (feet.isAir() || feet.is((Block) Blocks.CARPET.red()) || feet.is((Block) Blocks.CARPET.lightBlue()))
                && at.getOrDefault(tile.above(), Blocks.AIR.defaultBlockState()).isAir()
                && !at.getOrDefault(tile.below(), Blocks.AIR.defaultBlockState()).isAir();
    }

    /**
     * A cell absent from the map counts as air.
     */
    private static boolean isAir(Map<BlockPos, BlockState> at, BlockPos p) {
        return at.getOrDefault(p, Blocks.AIR.defaultBlockState()).isAir();
    }

    /**
     * An absent cell reads as air, so it is never a red bed.
     */
    private static boolean isRedBed(Map<BlockPos, BlockState> at, BlockPos p) {
        return at.getOrDefault(p, Blocks.AIR.defaultBlockState()).is((Block) Blocks.BED.red());
    }

    /**
     * This fails when any light-emitting block sits directly on another emitter. Only the cell
     * below is compared, and a missing cell counts as non-emitting. An empty map passes.
     */
    private static boolean noLightStacks(Map<BlockPos, BlockState> at) {
        for (Map.Entry<BlockPos, BlockState> e : at.entrySet()) {
            if (e.getValue().getLightEmission() <= 0) {
                continue;
            }
            BlockState below = at.get(e.getKey().below());
            if (below != null && below.getLightEmission() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * An absent cell reads as air, so it is never a table.
     */
    private static boolean tableAt(Map<BlockPos, BlockState> at, BlockPos p) {
        return at.getOrDefault(p, Blocks.AIR.defaultBlockState()).is(Blocks.SMITHING_TABLE);
    }

}
