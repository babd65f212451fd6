// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what the mod uses.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.component.WrittenBookContent;

/** The item data components the mod reads and writes. */
public final class DataComponents {
    /** The items inside a container item, such as a shulker box. */
    public static final DataComponentType<ItemContainerContents> CONTAINER = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("minecraft", "container"),
            DataComponentType.<ItemContainerContents>builder().persistent(ItemContainerContents.CODEC).build());
    /** The entity a spawn egg makes, with its extra save data. */
    public static final DataComponentType<TypedEntityData<EntityType<?>>> ENTITY_DATA =
            register("entity_data");
    /** A written book's title, author and pages. */
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT =
            register("written_book_content");

    private DataComponents() {
    }

    /** A component type that is not saved (its value types have no codec here). */
    private static <T> DataComponentType<T> register(String name) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("minecraft", name),
                DataComponentType.<T>builder().build());
    }
}
