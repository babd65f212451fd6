// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: only what the mod uses.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/** Every state of one owner: one interned state per combination of property values. */
public final class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(combo);
            S state = factory.create(owner, values);
            states.add(state);
            byValues.put(values, state);
        }
    }

    /** The first state: every property at its first value. */
    public S any() {
        return states.get(0);
    }

    /** The property with the given name, or null. */
    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The interned state with exactly these values, or null (stand-in lookup behind {@code setValue}). */
    public S getState(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }

    /** Makes one state from its owner and values. */
    public interface Factory<O, S> {
        /** A new state. */
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    /** Collects the properties of a definition. */
    public static final class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        /** A builder for {@code owner}. */
        public Builder(O owner) {
            this.owner = owner;
        }

        /** Adds properties; names must be unique. */
        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.putIfAbsent(property.getName(), property) != null) {
                    throw new IllegalArgumentException(owner + " has duplicate property: " + property.getName());
                }
            }
            return this;
        }

        /** The definition, with every state made by {@code factory}. */
        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties), factory);
        }
    }
}
