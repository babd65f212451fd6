// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput: only what the mod uses.
// create takes the registries as RegistryAccess (the host takes any registry lookup); the stand-in's
// codecs need no registries, so they are not kept.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A {@link ValueInput} over a compound tag; decoding failures go to the problem reporter. */
public final class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, CompoundTag input) {
        this.reporter = reporter;
        this.input = input;
    }

    /** Reads from {@code tag}. */
    public static ValueInput create(ProblemReporter reporter, RegistryAccess registries, CompoundTag tag) {
        return new TagValueInput(reporter, tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = input.get(key);
        if (value == null) return Optional.empty();
        return codec.parse(NbtOps.INSTANCE, value).resultOrPartial(message -> reporter.report(
                () -> "Failed to read field '" + key + "': " + message));
    }

    @Override
    public Optional<ValueInput> child(String key) {
        // This child reads with the same reporter, so a failure inside it is reported without the
        // child's key; Minecraft's TagValueInput gives a child a reporter scoped to the field's
        // path.
        return input.getCompound(key).map(tag -> new TagValueInput(reporter, tag));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(reporter, input.getCompoundOrEmpty(key));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        // Every element is decoded here, once, so failures are reported when the list is made;
        // Minecraft's TagValueInput decodes and reports elements as the list is iterated.
        List<T> values = new ArrayList<>();
        for (Tag element : input.getListOrEmpty(key)) {
            codec.parse(NbtOps.INSTANCE, element).resultOrPartial(message -> reporter.report(
                    () -> "Failed to read element of '" + key + "': " + message)).ifPresent(values::add);
        }
        return new TypedInputList<>() {
            @Override
            public boolean isEmpty() {
                return values.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return values.stream();
            }

            @Override
            public Iterator<T> iterator() {
                return values.iterator();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return input.getBooleanOr(key, defaultValue);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return input.getInt(key);
    }

    @Override
    public int getIntOr(String key, int defaultValue) {
        return input.getIntOr(key, defaultValue);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return input.getLong(key);
    }

    @Override
    public long getLongOr(String key, long defaultValue) {
        return input.getLongOr(key, defaultValue);
    }

    @Override
    public float getFloatOr(String key, float defaultValue) {
        return input.getFloatOr(key, defaultValue);
    }

    @Override
    public double getDoubleOr(String key, double defaultValue) {
        return input.getDoubleOr(key, defaultValue);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return input.getStringOr(key, defaultValue);
    }
}
