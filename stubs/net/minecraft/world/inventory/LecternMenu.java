// Stand-in for Minecraft's net.minecraft.world.inventory.LecternMenu: only what the host uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A lectern's book, open for reading; the book stays on the lectern. */
public class LecternMenu extends AbstractContainerMenu {
    private final ItemStack book;

    /** Opens {@code book} for reading. */
    public LecternMenu(int containerId, ItemStack book) {
        super(MenuType.LECTERN, containerId);
        this.book = book;
    }

    /** The book being read. */
    public ItemStack getBook() {
        return book;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
