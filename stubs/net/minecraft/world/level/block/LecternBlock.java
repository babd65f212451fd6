// Stand-in for Minecraft's net.minecraft.world.level.block.LecternBlock: only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A lectern: holds one book in a {@link LecternBlockEntity}. */
public class LecternBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;
    private static final VoxelShape SHAPE = Shapes.box(0, 0, 0, 1, 0.875, 1);

    /** A lectern facing north, without a book. */
    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(HAS_BOOK, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only facing and has-book are declared, while vanilla lecterns also carry a powered
        // property.
        builder.add(FACING, HAS_BOOK);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return SHAPE;
    }

    /** A right-click on a lectern that holds a book opens the book for reading. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) || !lectern.hasBook()) {
            return InteractionResult.PASS;
        }
        WrittenBookContent content = lectern.getBook().get(DataComponents.WRITTEN_BOOK_CONTENT);
        // The menu is titled with the book's title or hover name, where vanilla shows a fixed
        // translatable lectern title.
        Component title = content != null ? Component.literal(content.title().raw()) : lectern.getBook().getHoverName();
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new LecternMenu(id, lectern.getBook()), title));
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LecternBlockEntity(pos, state);
    }

    /**
     * Lays one item of {@code stack} on an empty lectern: the block entity takes it and the state
     * gets {@link #HAS_BOOK}. False when the lectern already holds a book.
     */
    public static boolean tryPlaceBook(LivingEntity entity, Level level, BlockPos pos, BlockState state, ItemStack stack) {
        if (state.getValue(HAS_BOOK)) return false;
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) {
            lectern.setBook(stack.split(1));
            // Unlike vanilla, placing the book plays no book-put sound and emits no game event.
            level.setBlock(pos, state.setValue(HAS_BOOK, true), UPDATE_ALL);
        }
        return true;
    }
}
