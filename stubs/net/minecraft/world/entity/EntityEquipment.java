// Stand-in for Minecraft's net.minecraft.world.entity.EntityEquipment: only what the mod uses.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/** The items a living entity holds and wears, by slot; saved as a map of slot names to stacks. */
public class EntityEquipment {
    private static final Codec<EquipmentSlot> SLOT_CODEC = Codec.STRING.xmap(
            name -> EquipmentSlot.valueOf(name.toUpperCase(Locale.ROOT)), slot -> slot.name().toLowerCase(Locale.ROOT));
    public static final Codec<EntityEquipment> CODEC = Codec.unboundedMap(SLOT_CODEC, ItemStack.CODEC)
            .xmap(EntityEquipment::new, equipment -> equipment.items);

    private final EnumMap<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public EntityEquipment() {}

    private EntityEquipment(Map<EquipmentSlot, ItemStack> items) {
        this.items.putAll(items);
    }

    /** The stack in {@code slot}, empty when none. */
    public ItemStack get(EquipmentSlot slot) { return items.getOrDefault(slot, ItemStack.EMPTY); }

    public void set(EquipmentSlot slot, ItemStack stack) {
        if (stack.isEmpty()) items.remove(slot);
        else items.put(slot, stack);
    }

    /** Takes every slot of {@code other}; slots it leaves empty are emptied here. */
    public void setAll(EntityEquipment other) {
        items.clear();
        items.putAll(other.items);
    }

    public boolean isEmpty() { return items.isEmpty(); }
}
