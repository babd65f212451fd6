// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what the mod uses.
// Stand-in only (not Minecraft names): the constructor, loadEntities() and save(), which keep the
// level in the world folder, and tick() without arguments.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/**
 * A server level over the flat plains world of {@link ChunkGenerator}: grass at y=63, dirt and
 * stone below down to y=-64, air above, and a stretch of deep water for ships (water from y=58 to
 * 63 over x 64..127, z -32..31). Spawn is at (0, 64, 0).
 *
 * <p>Each tick advances game time and the day clock by 1, ticks every entity, drops removed ones,
 * and at night tries to spawn a monster near each player every {@value #SPAWN_INTERVAL} ticks (at
 * most {@value #MONSTER_CAP} monsters).
 * The level lives in the world folder: {@code <dimension path>.dat} holds its data version, clocks,
 * weather, changed blocks, block entities, generated chunks and entities (not players, read back
 * as one entity chunk); {@code data/} holds the saved data.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final int SPAWN_INTERVAL = 200;
    private static final int MONSTER_CAP = 10;
    private static final double DESPAWN_DISTANCE = 128.0;
    private static final List<EntityType<?>> NIGHT_MONSTERS =
            List.of(EntityTypes.ZOMBIE, EntityTypes.SKELETON, EntityTypes.SPIDER, EntityTypes.CREEPER, EntityTypes.ENDERMAN);

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final PoiManager poiManager = new PoiManager();
    private final Path saveFile;
    private ListTag savedEntities = new ListTag();

    /** The level {@code dimension} of {@code server}, read from {@code worldFolder} if it was saved there. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path worldFolder) {
        super(dimension, new LevelData(0, 0, false, false, new LevelData.RespawnData(new BlockPos(0, 64, 0))),
                new ChunkGenerator(), RandomSource.create(dimension.identifier().hashCode()));
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"));
        this.saveFile = worldFolder.resolve(dimension.identifier().getPath() + ".dat");
        if (Files.exists(saveFile)) read();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    /** The chunk source. */
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The level's saved data. */
    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The level's points of interest. */
    public PoiManager getPoiManager() {
        return poiManager;
    }

    /** The world spawn. */
    public LevelData.RespawnData getRespawnData() {
        return levelData.getRespawnData();
    }

    /** The overworld's day clock, which every level follows. */
    public long getOverworldClockTime() {
        return server.overworld().getDayTime();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) players.add(player);
        }
        return players;
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunkSource.getChunk(chunkX, chunkZ);
    }

    /** Shows particles to players (inert); the number of players reached. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        if (oldState.getBlock() != newState.getBlock()) oldState.affectNeighborsAfterRemoval(this, pos, false);
        poiManager.blockChanged(pos, newState);
        chunkSource.chunkMap.generated.add(ChunkPos.containing(pos));
    }

    /** Advances the clocks, ticks the entities, drops removed ones and spawns monsters at night. */
    public void tick() {
        levelData.setGameTime(levelData.getGameTime() + 1);
        levelData.setDayTime(levelData.getDayTime() + 1);
        chunkSource.tick();
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) entity.tick();
        }
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved()) {
                entities.remove(entity);
                NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            }
        }
        long time = getDayTime() % 24000;
        if (time >= 13000 && time < 23000 && getGameTime() % SPAWN_INTERVAL == 0) spawnMonsters();
    }

    /**
     * One natural spawn try per player, 24 to 40 blocks away on the surface, checked with NeoForge's
     * spawn event. As in the game, monsters more than 128 blocks from every player despawn first.
     */
    private void spawnMonsters() {
        List<ServerPlayer> players = players();
        if (players.isEmpty()) return;
        for (Entity entity : List.copyOf(entities)) {
            if (entity.getType().getCategory() == MobCategory.MONSTER
                    && players.stream().allMatch(p -> p.distanceToSqr(entity) > DESPAWN_DISTANCE * DESPAWN_DISTANCE)) {
                entity.discard();
            }
        }
        for (ServerPlayer player : players) {
            long monsters = entities.stream()
                    .filter(e -> !e.isRemoved() && e.getType().getCategory() == MobCategory.MONSTER).count();
            if (monsters >= MONSTER_CAP) return;
            double angle = random.nextDouble() * Math.PI * 2;
            int distance = 24 + random.nextInt(17);
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
            BlockPos pos = new BlockPos(x, getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
            EntityType<?> type = NIGHT_MONSTERS.get(random.nextInt(NIGHT_MONSTERS.size()));
            boolean fits = isLoaded(pos) && getBlockState(pos).isAir() && getBlockState(pos.below()).isSolid();
            MobSpawnEvent.SpawnPlacementCheck check = NeoForge.EVENT_BUS.post(
                    new MobSpawnEvent.SpawnPlacementCheck(type, this, EntitySpawnReason.NATURAL, pos, fits));
            if (!check.getPlacementCheckResult()) continue;
            Entity mob = type.create(this, EntitySpawnReason.NATURAL);
            if (mob == null) continue;
            mob.snapTo(x + 0.5, pos.getY(), z + 0.5, random.nextFloat() * 360.0F, 0.0F);
            addFreshEntity(mob);
        }
    }

    /**
     * Stand-in: adds the entities read from the save (the game adds them as their chunks load).
     * The server calls it once its levels exist, so join listeners see a complete server.
     */
    public void loadEntities() {
        for (Tag tag : savedEntities) {
            Entity entity = EntityType.loadFromTag((CompoundTag) tag, this);
            if (entity != null) addFreshEntity(entity);
        }
        savedEntities = new ListTag();
    }

    /** Stand-in: writes the level and its saved data to the world folder. */
    public void save() {
        CompoundTag root = new CompoundTag();
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        root.putLong("GameTime", getGameTime());
        root.putLong("DayTime", getDayTime());
        root.putBoolean("Raining", isRaining());
        root.putBoolean("Thundering", isThundering());
        ListTag blocks = new ListTag();
        for (Map.Entry<Long, BlockState> e : changedBlocks.entrySet()) {
            CompoundTag block = new CompoundTag();
            block.putLong("Pos", e.getKey());
            block.putString("State", stateString(e.getValue()));
            blocks.add(block);
        }
        root.put("Blocks", blocks);
        ListTag blockEntityTags = new ListTag();
        for (BlockEntity blockEntity : blockEntities.values()) {
            TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
            blockEntity.saveWithoutMetadata(output);
            CompoundTag tag = new CompoundTag();
            tag.putLong("Pos", blockEntity.getBlockPos().asLong());
            tag.put("Data", output.buildResult());
            blockEntityTags.add(tag);
        }
        root.put("BlockEntities", blockEntityTags);
        ListTag entityTags = savedEntities.copy();
        for (Entity entity : entities) {
            if (!(entity instanceof Player) && !entity.isRemoved()) entityTags.add(entity.saveAsTag());
        }
        root.put("Entities", entityTags);
        int[] chunks = new int[chunkSource.chunkMap.generated.size() * 2];
        int i = 0;
        for (ChunkPos pos : chunkSource.chunkMap.generated) {
            chunks[i++] = pos.x();
            chunks[i++] = pos.z();
        }
        root.put("GeneratedChunks", new IntArrayTag(chunks));
        try {
            Files.createDirectories(saveFile.getParent());
            NbtIo.writeCompressed(root, saveFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save " + saveFile, e);
        }
        dataStorage.save();
    }

    private void read() {
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(saveFile, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + saveFile, e);
        }
        levelData.setGameTime(root.getLongOr("GameTime", 0));
        levelData.setDayTime(root.getLongOr("DayTime", 0));
        levelData.setRaining(root.getBooleanOr("Raining", false));
        levelData.setThundering(root.getBooleanOr("Thundering", false));
        // Blocks are put back without their placement hooks, as chunks load in the game.
        for (Tag tag : root.getListOrEmpty("Blocks")) {
            CompoundTag block = (CompoundTag) tag;
            BlockPos pos = BlockPos.of(block.getLongOr("Pos", 0));
            BlockState state = parseState(block.getStringOr("State", "minecraft:air"));
            changedBlocks.put(pos.asLong(), state);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
                blockEntity.setLevel(this);
                blockEntities.put(pos, blockEntity);
            }
            poiManager.blockChanged(pos, state);
        }
        for (Tag tag : root.getListOrEmpty("BlockEntities")) {
            CompoundTag entry = (CompoundTag) tag;
            BlockEntity blockEntity = blockEntities.get(BlockPos.of(entry.getLongOr("Pos", 0)));
            if (blockEntity != null) {
                blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(),
                        entry.getCompoundOrEmpty("Data")));
            }
        }
        // The entities load as one entity chunk, upgraded by the data fixer when an older version saved them.
        int current = SharedConstants.getCurrentVersion().dataVersion().version();
        int version = root.getIntOr("DataVersion", current);
        CompoundTag entityChunk = new CompoundTag();
        entityChunk.put("Entities", root.getListOrEmpty("Entities"));
        if (version < current) {
            entityChunk = DataFixTypes.ENTITY_CHUNK.update(DataFixers.getDataFixer(), entityChunk, version, current);
        }
        savedEntities = entityChunk.getListOrEmpty("Entities");
        if (root.get("GeneratedChunks") instanceof IntArrayTag chunks) {
            int[] xz = chunks.getAsIntArray();
            for (int i = 0; i + 1 < xz.length; i += 2) chunkSource.chunkMap.generated.add(new ChunkPos(xz[i], xz[i + 1]));
        }
    }

    /** A state as {@code namespace:path[name=value,...]}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String stateString(BlockState state) {
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            out.append('[');
            state.getValues().forEach((property, value) -> out.append(property.getName()).append('=')
                    .append(((Property) property).getName((Comparable) value)).append(','));
            out.setCharAt(out.length() - 1, ']');
        }
        return out.toString();
    }

    /** Reads {@link #stateString}; unknown blocks read as air, unknown properties keep their default. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(bracket < 0 ? text : text.substring(0, bracket)));
        BlockState state = block.defaultBlockState();
        if (bracket < 0) return state;
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=", 2);
            Property property = block.getStateDefinition().getProperty(kv[0]);
            if (property != null && kv.length == 2) {
                Optional<Comparable> value = property.getValue(kv[1]);
                if (value.isPresent()) state = state.setValue(property, value.get());
            }
        }
        return state;
    }
}
