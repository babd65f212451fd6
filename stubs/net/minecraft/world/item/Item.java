// Stand-in for Minecraft's net.minecraft.world.item.Item: only what the mod uses.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

/** A kind of item: its id, stack limit, default components and what using it does. */
public class Item implements ItemLike {
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.components = Map.copyOf(properties.components);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** Using the item on a block; does nothing unless overridden. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Using the item on a living entity that did not handle the click itself. */
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Adds the item's own lines below the name in a stack's tooltip; none unless overridden. */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
    }

    /** The translation key: {@code item.<namespace>.<path>}. */
    public String getDescriptionId() {
        return id == null ? "item.unregistered" : "item." + id.identifier().getNamespace() + "."
                + id.identifier().getPath().replace('/', '.');
    }

    /** The item's display name. */
    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** How many fit in one stack. */
    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** The value this item gives a component when a stack does not set it; null when absent. */
    Object defaultComponent(DataComponentType<?> type) {
        return components.get(type);
    }

    @Override
    public String toString() {
        return id == null ? "unregistered" : id.identifier().toString();
    }

    /** What a tooltip is built in; the stand-in has no extra context. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
    }

    /** The settings an item is built from. */
    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        /** Sets the stack limit (1 to 99). */
        public Properties stacksTo(int max) {
            if (max < 1 || max > 99) throw new IllegalArgumentException("Bad stack size " + max);
            this.maxStackSize = max;
            return this;
        }

        /** Gives every stack of the item this component value by default. */
        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** Binds the registry id; the item's translation key comes from it. */
        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }
}
