// Stand-in for Minecraft's net.minecraft.world.item.component.TypedEntityData: only what the mod uses.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueInput;

/** Saved entity data bound to the type it is for, as a spawn egg carries it. */
public final class TypedEntityData<T> {
    private final T type;
    private final CompoundTag tag;

    private TypedEntityData(T type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    /** Data for {@code type}; the tag is copied (without any {@code id} key). */
    public static <T> TypedEntityData<T> of(T type, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        return new TypedEntityData<>(type, copy);
    }

    /** The type the data is for. */
    public T type() {
        return type;
    }

    /** Loads the data into {@code entity}, as if it had been saved with it; absent keys change nothing. */
    public void loadInto(Entity entity) {
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, entity.level().registryAccess(), tag.copy()));
    }
}
