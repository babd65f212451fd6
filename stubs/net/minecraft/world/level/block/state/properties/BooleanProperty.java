// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A true/false property. */
public final class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(true, false);

    private BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    /** A property with the given name. */
    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> getPossibleValues() {
        return VALUES;
    }

    @Override
    public String getName(Boolean value) {
        return value.toString();
    }
}
