package net.minecraft.server.level;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in world's rules that jobs rest on: flat terrain, heights, states, saving. */
class ServerLevelTest {
    @TempDir
    Path world;

    @Test
    void flatWorldHasGroundWaterAndHeightsFromItsBlocks() {
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, world);
        assertSame(Blocks.GRASS_BLOCK.defaultBlockState(), level.getBlockState(new BlockPos(0, 63, 0)));
        assertSame(Blocks.STONE.defaultBlockState(), level.getBlockState(new BlockPos(0, -64, 0)));
        assertEquals(64, level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0));
        // The ship stretch: six blocks of water over a solid floor at y=57.
        assertTrue(level.getFluidState(new BlockPos(100, 58, 0)).is(FluidTags.WATER));
        assertTrue(level.getFluidState(new BlockPos(100, 57, 0)).isEmpty());
        assertFalse(level.getFluidState(new BlockPos(128, 63, 0)).is(FluidTags.WATER));
        assertEquals(64, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 100, 0));
        assertEquals(58, level.getChunkSource().getGenerator().getBaseHeight(100, 0, Heightmap.Types.OCEAN_FLOOR_WG,
                level, level.getChunkSource().randomState()));
        // A tower raises the column's heights; a torch counts for WORLD_SURFACE only.
        level.setBlock(new BlockPos(5, 90, 5), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(5, 91, 5), Blocks.TORCH.defaultBlockState(), 3);
        assertEquals(92, level.getHeight(Heightmap.Types.WORLD_SURFACE, 5, 5));
        assertEquals(91, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 5, 5));
        assertFalse(level.setBlock(new BlockPos(5, 320, 5), Blocks.STONE.defaultBlockState(), 3));
        assertFalse(level.setBlock(new BlockPos(5, 90, 5), Blocks.STONE.defaultBlockState(), 3));
    }

    @Test
    void statesAreInternedAndRotate() {
        BlockState lectern = Blocks.LECTERN.defaultBlockState();
        BlockState withBook = lectern.setValue(LecternBlock.HAS_BOOK, true);
        assertSame(withBook, lectern.setValue(LecternBlock.HAS_BOOK, true).setValue(LecternBlock.FACING, Direction.NORTH));
        assertSame(lectern, withBook.setValue(LecternBlock.HAS_BOOK, false));
        BlockState turned = withBook.rotate(Rotation.CLOCKWISE_90);
        assertEquals(Direction.EAST, turned.getValue(LecternBlock.FACING));
        assertTrue(turned.getValue(LecternBlock.HAS_BOOK));
        assertSame(withBook, turned.rotate(Rotation.COUNTERCLOCKWISE_90));
        assertSame(Direction.UP, Blocks.END_ROD.defaultBlockState().rotate(Rotation.CLOCKWISE_180).getValue(EndRodBlock.FACING));
        assertThrows(IllegalArgumentException.class, () -> Blocks.STONE.defaultBlockState().getValue(LecternBlock.HAS_BOOK));
        assertThrows(IllegalArgumentException.class,
                () -> lectern.setValue(LecternBlock.FACING, Direction.UP));
    }

    @Test
    void savedBlocksChestsAndChunksComeBack() {
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, world);
        BlockPos chestPos = new BlockPos(3, 64, 3);
        BlockState lectern = Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.WEST);
        level.setBlock(new BlockPos(1, 64, 1), lectern, 3);
        level.setBlock(new BlockPos(2, 63, 2), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
        ((ChestBlockEntity) level.getBlockEntity(chestPos)).setItem(4, new ItemStack(Items.DIRT, 12));
        level.getChunkSource().getChunk(10, -3);
        level.tick();
        level.save();

        ServerLevel loaded = new ServerLevel(null, Level.OVERWORLD, world);
        assertSame(lectern, loaded.getBlockState(new BlockPos(1, 64, 1)));
        assertTrue(loaded.isEmptyBlock(new BlockPos(2, 63, 2)));
        ItemStack stack = ((ChestBlockEntity) loaded.getBlockEntity(chestPos)).getItem(4);
        assertTrue(stack.is(Items.DIRT));
        assertEquals(12, stack.getCount());
        assertEquals(1, loaded.getGameTime());
        assertTrue(loaded.getChunkSource().chunkMap.read(new ChunkPos(10, -3)).join().isPresent());
        assertTrue(loaded.getChunkSource().chunkMap.read(new ChunkPos(500, 500)).join().isEmpty());
    }
}
