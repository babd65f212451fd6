package com.soldelio.elves.economy;

import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.ElvenFortGenerator;
import com.soldelio.elves.structure.ElvenGuardTowerGenerator;
import com.soldelio.elves.structure.ElvenLargeGuardTowerGenerator;
import com.soldelio.elves.structure.ElvenShrineGenerator;
import com.soldelio.elves.structure.ElvenTavernGenerator;
import com.soldelio.elves.structure.ElvenTheaterGenerator;
import com.soldelio.elves.structure.ElvenWellGenerator;
import com.soldelio.elves.structure.LibrarianStudyGenerator;
import com.soldelio.elves.structure.OfficeGenerator;
import com.soldelio.elves.structure.ProfessionShopGenerator;
import com.soldelio.elves.structure.ProfessionShops;
import com.soldelio.elves.structure.PublicLibraryGenerator;
import com.soldelio.elves.structure.TradeOfficeGenerator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Registry of every sellable deed, keyed by item id. Each entry holds suppliers, so a building
 * generator runs only when something asks for that deed's manifest, frames or paintings.
 */
public final class ElvenDeedBills {

    /** Emerald blocks charged as the recruitment office license. */
    public static final int RECRUITMENT_LICENSE_EMERALD_BLOCKS = 64;
    /**
     * Emerald blocks charged as the town center license, which is the town center's whole bill.
     */
    public static final int TOWN_CENTER_EMERALD_BLOCKS = 9;
    /** Emerald blocks charged as the trade office license. */
    public static final int TRADE_OFFICE_LICENSE_EMERALD_BLOCKS = 32;

    /**
     * License is counted in emerald blocks. Residents and guards are head counts handed to the
     * bill computation.
     */
    private record Spec(Supplier<List<BlockPlacement>> manifest,
                        Supplier<List<ElvenBlacksmithGenerator.FrameSpec>> frames,
                        Supplier<List<ElvenBlacksmithGenerator.PaintingSpec>> paintings,
                        int residents,
                        int guards,
                        int license) {}

    // Shorter forms for deeds without paintings (and without item frames).
    private static Spec spec(Supplier<List<BlockPlacement>> manifest, int residents, int guards, int license) {
        return new Spec(manifest, List::of, List::of, residents, guards, license);
    }

    private static Spec spec(Supplier<List<BlockPlacement>> manifest,
            Supplier<List<ElvenBlacksmithGenerator.FrameSpec>> frames,
            int residents, int guards, int license) {
        return new Spec(manifest, frames, List::of, residents, guards, license);
    }

    /**
     * Insertion order is kept, so allIds() and the catalog list deeds in the order they are
     * registered below.
     */
    private static final Map<String, Spec> SPECS = new LinkedHashMap<>();
    /**
     * Holds only bills from byId. Frames, paintings and the freeloader and uncovered checks call
     * their generators again on every request.
     */
    private static final Map<String, ElvenDeedBill> CACHE = new LinkedHashMap<>();

    static {
        SPECS.put("jrhelves:deed_shop", new Spec(ElvenBlacksmithGenerator::generate,
                ElvenBlacksmithGenerator::itemFrames, ElvenBlacksmithGenerator::paintings, 3, 0, 0));
        SPECS.put("jrhelves:librarian_shop_deed", spec(LibrarianStudyGenerator::generate,
                LibrarianStudyGenerator::itemFrames, 1, 0, 0));
        // One deed per profession shop, built by the shared profession shop generator.
        for (var shop : ProfessionShops.all().values()) {
            // The key is built from the shop id. A shop id that yields an existing key replaces
            // that spec but keeps the earlier position.
            SPECS.put("jrhelves:" + shop.id() + "_shop_deed",
                    spec(() -> ProfessionShopGenerator.generate(shop),
                            () -> ProfessionShopGenerator.itemFrames(shop), 1, 0, 0));
        }

        SPECS.put("jrhelves:tavern_deed", spec(ElvenTavernGenerator::generate,
                ElvenTavernGenerator::itemFrames, 0, 0, 0));
        SPECS.put("jrhelves:well_deed", spec(ElvenWellGenerator::generate,
                ElvenWellGenerator::itemFrames, 0, 0, 0));
        SPECS.put("jrhelves:library_deed", spec(PublicLibraryGenerator::generate,
                PublicLibraryGenerator::itemFrames, 0, 0, 0));
        SPECS.put("jrhelves:shrine_deed", spec(ElvenShrineGenerator::generate,
                ElvenShrineGenerator::itemFrames, 0, 0, 0));
        SPECS.put("jrhelves:theater_deed", spec(ElvenTheaterGenerator::generate,
                ElvenTheaterGenerator::itemFrames, 0, 0, 0));

        SPECS.put("jrhelves:recruitment_office_deed",
                spec(() -> OfficeGenerator.generate(OfficeGenerator.Office.RECRUITMENT_OFFICE),
                        () -> OfficeGenerator.itemFrames(OfficeGenerator.Office.RECRUITMENT_OFFICE),
                        1, 0, RECRUITMENT_LICENSE_EMERALD_BLOCKS));
        SPECS.put("jrhelves:fort_deed", spec(ElvenFortGenerator::generate,
                ElvenFortGenerator::itemFrames, 0, 4, 0));
        SPECS.put("jrhelves:guard_tower_deed", spec(ElvenGuardTowerGenerator::generate, 0, 2, 0));
        SPECS.put("jrhelves:large_guard_tower_deed", spec(ElvenLargeGuardTowerGenerator::generate, 0, 3, 0));
        SPECS.put("jrhelves:trade_office_deed", spec(TradeOfficeGenerator::generate,
                TradeOfficeGenerator::itemFrames, 0, 0, TRADE_OFFICE_LICENSE_EMERALD_BLOCKS));

        // The town center places no blocks; its bill is the license alone.
        SPECS.put("jrhelves:town_center_deed", spec(List::of, 0, 0, TOWN_CENTER_EMERALD_BLOCKS));
    }

    private ElvenDeedBills() {}

    /** The order bill for a registered deed id, computed once and cached; {@code null} for unknown ids. */
    public static ElvenDeedBill byId(String deedId) {
        // An unknown id returns null before the cache is touched, so it is never stored.
        Spec spec = SPECS.get(deedId);
        if (spec == null) {
            return null;
        }
        // The manifest and decoration suppliers run only on the first request for each id. Later
        // calls return the same bill object.
        return CACHE.computeIfAbsent(deedId, id -> ElvenDeedBill.compute(
                spec.manifest().get(), spec.frames().get(), spec.paintings().get(), spec.residents(), spec.guards(),
                spec.license()));
    }

    /** The item frames a deed's building places; empty for unknown ids. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> framesFor(String deedId) {
        Spec spec = SPECS.get(deedId);
        return spec == null ? List.of() : spec.frames().get();
    }

    /** The paintings a deed's building hangs; empty for unknown ids. */
    public static List<ElvenBlacksmithGenerator.PaintingSpec> paintingsFor(String deedId) {
        Spec spec = SPECS.get(deedId);
        return spec == null ? List.of() : spec.paintings().get();
    }

    /** Props among a deed's item frames that no currency covers. */
    public static Set<String> uncoveredPropsFor(String deedId) {
        return ElvenDeedBill.uncoveredProps(framesFor(deedId));
    }

    /**
     * Things a deed places with no currency cost: freeloaders in its block manifest plus freeloading
     * decorations among its frames and paintings.
     */
    public static Set<String> freeloadersFor(String deedId) {
        Spec spec = SPECS.get(deedId);
        if (spec == null) {
            return Set.of();
        }
        // The set drops names that appear in both the manifest and the decorations. Manifest names
        // come first.
        Set<String> all = new LinkedHashSet<>(ElvenDeedBill.freeloaders(spec.manifest().get()));
        all.addAll(ElvenDeedBill.freeloaderDecorations(spec.frames().get(), spec.paintings().get()));
        return all;
    }

    /** Every registered deed id, in registration order. */
    public static Set<String> allIds() {
        // This is a read-only live view, so it always matches the registered specs.
        return Collections.unmodifiableSet(SPECS.keySet());
    }

    /** Blocks in a deed's manifest with no covering currency. */
    public static Set<String> uncoveredFor(String deedId) {
        Spec spec = SPECS.get(deedId);
        return spec == null ? Set.of() : ElvenDeedBill.uncoveredBlocks(spec.manifest().get());
    }
}
