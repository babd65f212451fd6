// Stand-in for Minecraft's colour-set type behind Items.WOOL and Items.DYE: only what the mod uses.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Function;

/** One value per dye colour, in the game's colour order (white first). */
public final class ColorSet<T> {
    /** The sixteen colour names, as they start the item ids. */
    static final List<String> COLORS = List.of("white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");

    private final List<T> values;

    private ColorSet(List<T> values) {
        this.values = values;
    }

    /** Builds the set by calling {@code factory} with each colour name in order. */
    static <T> ColorSet<T> of(Function<String, T> factory) {
        return new ColorSet<>(COLORS.stream().map(factory).toList());
    }

    /** The white value. */
    public T white() {
        return values.get(0);
    }

    /** All sixteen values in colour order. */
    public List<T> asList() {
        return values;
    }
}
