package com.soldelio.elves.structure;

import com.soldelio.elves.entity.ElfProfession;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The nine trade shops, one per profession, each with the vanilla workstation its elf works at.
 * The smiths, the librarian and the fixtures have buildings of their own.
 */
public final class ProfessionShops {

    /**
     * One shop: its id (the deed is {@code <id>_shop_deed}, the town anchor {@code <id>_shop}),
     * the profession it hires and its job block.
     */
    public record Spec(String id, ElfProfession profession, Supplier<BlockState> jobBlock) {}

    /** Keyed by id, in id order. */
    private static final Map<String, Spec> ALL = new LinkedHashMap<>();

    static {
        add("butcher", ElfProfession.BUTCHER, () -> Blocks.SMOKER.defaultBlockState());
        add("cartographer", ElfProfession.CARTOGRAPHER, () -> Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        add("cleric", ElfProfession.CLERIC, () -> Blocks.BREWING_STAND.defaultBlockState());
        add("farmer", ElfProfession.FARMER, () -> Blocks.COMPOSTER.defaultBlockState());
        add("fisherman", ElfProfession.FISHERMAN, () -> Blocks.BARREL.defaultBlockState());
        add("fletcher", ElfProfession.FLETCHER, () -> Blocks.FLETCHING_TABLE.defaultBlockState());
        add("leatherworker", ElfProfession.LEATHERWORKER, () -> Blocks.CAULDRON.defaultBlockState());
        add("mason", ElfProfession.MASON, () -> Blocks.STONECUTTER.defaultBlockState());
        add("shepherd", ElfProfession.SHEPHERD, () -> Blocks.LOOM.defaultBlockState());
    }

    private ProfessionShops() {}

    private static void add(String id, ElfProfession profession, Supplier<BlockState> jobBlock) {
        ALL.put(id, new Spec(id, profession, jobBlock));
    }

    /** Every shop spec, keyed by id. */
    public static Map<String, Spec> all() {
        return Collections.unmodifiableMap(ALL);
    }

    /** The shop of a profession, or null when the profession has none. */
    public static Spec byProfession(ElfProfession profession) {
        for (Spec spec : ALL.values()) {
            if (spec.profession() == profession) return spec;
        }
        return null;
    }
}
