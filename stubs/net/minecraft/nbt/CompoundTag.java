// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only what the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A mutable map from names to tags, kept in insertion order. The typed getters read numbers of any
 * numeric tag type; a missing entry or one of another type gives empty (or the default).
 */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** An empty compound. */
    public CompoundTag() {
    }

    /** Sets {@code key} to {@code value}; returns the tag it replaced, or null. */
    public Tag put(String key, Tag value) {
        return tags.put(key, Objects.requireNonNull(value, "value"));
    }

    /** Sets {@code key} to a string. */
    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    /** Sets {@code key} to a byte. */
    public void putByte(String key, byte value) {
        put(key, ByteTag.valueOf(value));
    }

    /** Sets {@code key} to a boolean, stored as a byte. */
    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    /** Sets {@code key} to an int. */
    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    /** Sets {@code key} to a long. */
    public void putLong(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    /** Sets {@code key} to a float. */
    public void putFloat(String key, float value) {
        put(key, FloatTag.valueOf(value));
    }

    /** Sets {@code key} to a double. */
    public void putDouble(String key, double value) {
        put(key, DoubleTag.valueOf(value));
    }

    /** Sets {@code key} to an int array (not copied). */
    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    /** The tag under {@code key}, or null. */
    public Tag get(String key) {
        return tags.get(key);
    }

    /** True if {@code key} is present. */
    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** The keys, in insertion order (a live view). */
    public Set<String> keySet() {
        return tags.keySet();
    }

    /** The number of entries. */
    public int size() {
        return tags.size();
    }

    /** True if there are no entries. */
    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** Removes {@code key}. */
    public void remove(String key) {
        tags.remove(key);
    }

    /** The string under {@code key}. */
    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    /** The string under {@code key}, or {@code defaultValue}. */
    public String getStringOr(String key, String defaultValue) {
        return getString(key).orElse(defaultValue);
    }

    /** The int under {@code key}. */
    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    /** The int under {@code key}, or {@code defaultValue}. */
    public int getIntOr(String key, int defaultValue) {
        return getInt(key).orElse(defaultValue);
    }

    /** The long under {@code key}. */
    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    /** The long under {@code key}, or {@code defaultValue}. */
    public long getLongOr(String key, long defaultValue) {
        return getLong(key).orElse(defaultValue);
    }

    /** The float under {@code key}, or {@code defaultValue}. */
    public float getFloatOr(String key, float defaultValue) {
        return number(key).map(Number::floatValue).orElse(defaultValue);
    }

    /** The double under {@code key}, or {@code defaultValue}. */
    public double getDoubleOr(String key, double defaultValue) {
        return number(key).map(Number::doubleValue).orElse(defaultValue);
    }

    /** The boolean under {@code key}: a number other than zero is true. */
    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(n -> n.byteValue() != 0);
    }

    /** The boolean under {@code key}, or {@code defaultValue}. */
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return getBoolean(key).orElse(defaultValue);
    }

    /** The compound under {@code key} (not a copy). */
    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    /** The compound under {@code key}, or a new empty one that is not added. */
    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    /** The list under {@code key} (not a copy). */
    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    /** The list under {@code key}, or a new empty one that is not added. */
    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            output.writeByte(e.getValue().getId());
            output.writeUTF(e.getKey());
            e.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
