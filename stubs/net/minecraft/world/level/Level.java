// Stand-in for Minecraft's net.minecraft.world.level.Level: only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A world: the generator's blocks with the changed ones kept in a map, block entities, and a list
 * of entities. Sounds are inert.
 */
public abstract class Level implements BlockGetter {
    /** The key of the overworld. */
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final RegistryAccess REGISTRY_ACCESS = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    /** The level's random source (seeded, so runs repeat). */
    public final RandomSource random;
    protected final LevelData levelData;
    protected final ChunkGenerator generator;
    /** Blocks that differ from the generator's, by {@link BlockPos#asLong()}. */
    protected final Map<Long, BlockState> changedBlocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** Every entity added and not yet dropped, players included. */
    protected final List<Entity> entities = new ArrayList<>();
    /** The highest changed y per column, so height scans start low. */
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, LevelData levelData, ChunkGenerator generator, RandomSource random) {
        this.dimension = dimension;
        this.levelData = levelData;
        this.generator = generator;
        this.random = random;
    }

    /** The server, or null on a client. */
    public abstract MinecraftServer getServer();

    /** The players in the level. */
    public abstract List<? extends Player> players();

    /** Whether the chunk holding {@code pos} is loaded. */
    public abstract boolean isLoaded(BlockPos pos);

    /** The chunk at the given chunk coordinates, loading it if need be. */
    public abstract LevelChunk getChunk(int chunkX, int chunkZ);

    /** Called after the block at {@code pos} changed from {@code oldState} to {@code newState}. */
    protected abstract void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState);

    /** Always false: the stand-in runs the server only. */
    public boolean isClientSide() {
        return false;
    }

    /** The dimension's key. */
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        BlockState changed = changedBlocks.get(pos.asLong());
        return changed != null ? changed : generator.stateAt(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Whether the block at {@code pos} is air. */
    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * Puts {@code state} at {@code pos}; false when the position is outside the level or the
     * block is unchanged. A block that carries a block entity gets a new one; the flags are accepted
     * and neighbours are not updated.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        BlockPos at = pos.immutable();
        long key = at.asLong();
        if (state == generator.stateAt(at.getX(), at.getY(), at.getZ())) {
            changedBlocks.remove(key);
        } else {
            changedBlocks.put(key, state);
            columnTops.merge(BlockPos.asLong(at.getX(), 0, at.getZ()), at.getY(), Math::max);
        }
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(at);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(at, state);
                blockEntity.setLevel(this);
                blockEntities.put(at, blockEntity);
            }
        } else if (blockEntities.containsKey(at)) {
            blockEntities.get(at).setBlockState(state);
        }
        state.onPlace(this, at, old, false);
        onBlockChanged(at, old, state);
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** One above the highest block of the column that counts for {@code type}, or the bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(ChunkGenerator.SURFACE_Y, columnTops.getOrDefault(BlockPos.asLong(x, 0, z), getMinY()));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = Math.min(top, getMaxY()); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(cursor.set(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    /** Adds an entity to the level (posting NeoForge's join event, which may cancel it). */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** The entity with the given id, or null. */
    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id && !entity.isRemoved()) return entity;
        }
        return null;
    }

    /** The live entities of class {@code type} whose boxes intersect {@code box}. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** The live entities of class {@code type} whose boxes intersect {@code box} and that pass {@code filter}. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box)
                    && filter.test(type.cast(entity))) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    /** The live entities but {@code except} whose boxes intersect {@code box} and that pass {@code filter}. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    /** The nearest player within {@code maxDistance} of {@code entity} (any distance when negative), or null. */
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        Player nearest = null;
        double best = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player player : players()) {
            if (player == entity || player.isRemoved()) continue;
            double d = player.distanceToSqr(entity);
            if (d <= best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** The clocks, weather and spawn point. */
    public LevelData getLevelData() {
        return levelData;
    }

    /** Ticks since the level was created. */
    public long getGameTime() {
        return levelData.getGameTime();
    }

    /** The day clock: 0 is sunrise, 13000 night; 24000 a day. */
    public long getDayTime() {
        return levelData.getDayTime();
    }

    /** Whether it rains. */
    public boolean isRaining() {
        return levelData.isRaining();
    }

    /** Whether it thunders. */
    public boolean isThundering() {
        return levelData.isThundering();
    }

    /** The level's random source. */
    public RandomSource getRandom() {
        return random;
    }

    /** The registries. */
    public RegistryAccess registryAccess() {
        return REGISTRY_ACCESS;
    }

    /** The environment: the stand-in's only level is an overworld, so every attribute has its default. */
    public EnvironmentAttributeReader environmentAttributes() {
        return new EnvironmentAttributeReader() {
            @Override
            public <Value> Value getValue(EnvironmentAttribute<Value> attribute, BlockPos pos) {
                return attribute.defaultValue();
            }
        };
    }

    /** The damage sources of this level. */
    public DamageSources damageSources() {
        return damageSources;
    }

    /** Plays a sound at a block (inert). */
    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    /** Plays a sound at a point (inert). */
    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
    }
}
