// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixers: only what the mod uses.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

/** The game's data fixer. */
public final class DataFixers {
    // The stand-in knows no older data formats, so its fixer returns data unchanged.
    private static final DataFixer FIXER = new DataFixer() {
        @Override
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            return input;
        }
    };

    private DataFixers() {
    }

    /** The data fixer. */
    public static DataFixer getDataFixer() {
        return FIXER;
    }
}
