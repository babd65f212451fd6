// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what the mod uses.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;

/** A count of one item, with the component values set on this stack over the item's defaults. */
public final class ItemStack {
    /** The shared empty stack; never change it. */
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    /** Items by registry id; an unknown id reads as air. */
    private static final Codec<Item> ITEM_CODEC = Codec.STRING.xmap(
            id -> BuiltInRegistries.ITEM.getValue(Identifier.parse(id)),
            item -> String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
    /** Saved component values by component type id; values of unsaved types are left out. */
    private static final Codec<Map<DataComponentType<?>, Object>> PATCH_CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.PASSTHROUGH).xmap(ItemStack::readPatch, ItemStack::writePatch);
    /** A stack as the fields {@code id}, {@code count} (1 when absent) and {@code components}. */
    public static final MapCodec<ItemStack> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(stack -> stack.patch)
    ).apply(i, ItemStack::new));
    /** A stack as {@code {id, count, components}}. */
    public static final Codec<ItemStack> CODEC = MAP_CODEC.codec();

    private final Item item;
    private int count;
    /** Component values set on this stack; they win over the item's defaults. */
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    /** One of {@code item}. */
    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    /** {@code count} of {@code item}; a null item makes an empty stack. */
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this(item, count);
        this.patch.putAll(patch);
    }

    /** True for no item, air, or a count of zero or less. */
    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    /** The item; air when the stack is empty. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    /** Whether the stack holds this item. */
    public boolean is(Item other) {
        return getItem() == other;
    }

    /** Whether the stack's item is in the tag. */
    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    /** The count; 0 for an empty stack. */
    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    /** Sets the count; 0 or less empties the stack. */
    public void setCount(int count) {
        this.count = count;
    }

    /** Adds to the count. */
    public void grow(int amount) {
        setCount(count + amount);
    }

    /** Takes from the count. */
    public void shrink(int amount) {
        grow(-amount);
    }

    /** The most items this stack holds. */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    /** Takes up to {@code amount} items off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    /** An independent copy. */
    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    /** An independent copy with another count. */
    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    /** The component's value on this stack, or the item's default; null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) return (T) patch.get(type);
        return isEmpty() ? null : (T) item.defaultComponent(type);
    }

    /** The component's value, or {@code fallback} when absent. */
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    /** Sets a component on this stack (null removes it); returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        T previous = get(type);
        if (isEmpty()) return previous;
        patch.put(type, value);
        return previous;
    }

    /** The display name. */
    public Component getHoverName() {
        return getItem().getName();
    }

    /** The tooltip: the name, then the item's own lines. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, TooltipDisplay.DEFAULT, lines::add, flag);
        return lines;
    }

    /** Same item, whatever the count and components. */
    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    /** Same item and equal component values, whatever the count. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty()) return b.isEmpty();
        return a.patch.equals(b.patch);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    private static Map<DataComponentType<?>, Object> readPatch(Map<String, Dynamic<?>> saved) {
        Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();
        saved.forEach((id, value) -> {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(id));
            if (type != null && !type.isTransient()) type.codec().parse(value).result().ifPresent(v -> patch.put(type, v));
        });
        return patch;
    }

    private static Map<String, Dynamic<?>> writePatch(Map<DataComponentType<?>, Object> patch) {
        Map<String, Dynamic<?>> saved = new LinkedHashMap<>();
        patch.forEach((type, value) -> {
            if (value != null && !type.isTransient()) {
                saved.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), encode(type, value));
            }
        });
        return saved;
    }

    @SuppressWarnings("unchecked")
    private static <T> Dynamic<?> encode(DataComponentType<T> type, Object value) {
        return new Dynamic<>(NbtOps.INSTANCE, type.codec().encodeStart(NbtOps.INSTANCE, (T) value).getOrThrow());
    }
}
