// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: only what the mod uses.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

/** A page of the creative inventory: a title, an icon and the items it lists. */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    /** A builder for a tab. */
    public static Builder builder() {
        return new Builder();
    }

    /** The tab's title. */
    public Component getDisplayName() {
        return displayName;
    }

    /** The icon, built on each call. */
    public ItemStack getIconItem() {
        return iconGenerator.get();
    }

    /** The tab's items, in the order its generator lists them. */
    public List<ItemStack> buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.accept(parameters, new Output() {
            @Override
            public void accept(ItemStack stack) {
                items.add(stack);
            }
        });
        return items;
    }

    /** What the tab is shown for: the enabled features and whether the viewer is an operator. */
    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions) {
    }

    /** Lists a tab's items into an {@link Output}. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** Receives a tab's items. */
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    /** Builds a tab. */
    public static class Builder {
        private Component displayName = Component.literal("");
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };

        /** Sets the title. */
        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        /** Sets the icon, built when the tab is drawn. */
        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        /** Sets what lists the tab's items. */
        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        /** The tab. */
        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
