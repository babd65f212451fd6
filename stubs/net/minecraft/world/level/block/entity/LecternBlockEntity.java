// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity: only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The book on a lectern. */
public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;

    /** An empty lectern at {@code pos}. */
    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityTypes.LECTERN, pos, state);
    }

    /** Whether a book lies on the lectern. */
    public boolean hasBook() {
        return !book.isEmpty();
    }

    /** The book on the lectern, or empty. */
    public ItemStack getBook() {
        return book;
    }

    /** Lays {@code book} on the lectern. */
    public void setBook(ItemStack book) {
        this.book = book;
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        if (!book.isEmpty()) output.store("Book", ItemStack.CODEC, book);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        book = input.read("Book", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
