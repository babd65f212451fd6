// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ContainerEntity: only what the mod uses.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An entity that carries a container, such as a chest boat. */
public interface ContainerEntity extends Container, MenuProvider {

    /** The live list of the container's slots. */
    NonNullList<ItemStack> getItemStacks();

    /** Empties every slot. */
    void clearItemStacks();

    /** Opens the container's menu for {@code player}. */
    default InteractionResult interactWithContainerVehicle(Player player) {
        return player.openMenu(this).isPresent() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
