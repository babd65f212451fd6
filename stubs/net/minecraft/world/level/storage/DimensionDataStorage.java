// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: only what the mod
// uses. The constructor's form and save() are stand-in forms: the host's take a data fixer and
// registries, and save in the background.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A level's saved data, one instance per type, each in the file {@code <namespace>_<path>.dat} of
 * the data folder as {@code {DataVersion: n, data: <codec output>}}. A type's file is read on its
 * first access; {@link #save()} writes the dirty ones.
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);

    /** Empty when the type was looked up and has neither an instance nor a file. */
    private final Map<SavedDataType<?>, Optional<SavedData>> cache = new LinkedHashMap<>();
    private final Path dataFolder;

    /** Storage in {@code dataFolder}, which is created on the first save. */
    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** The data of {@code type}: loaded from its file, or else a fresh one, kept from then on. */
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data != null) return data;
        T created = type.constructor().get();
        cache.put(type, Optional.of(created));
        return created;
    }

    /** The data of {@code type}, loaded from its file if need be; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        Optional<SavedData> data = cache.get(type);
        if (data == null) {
            data = Optional.ofNullable(read(type));
            cache.put(type, data);
        }
        return (T) data.orElse(null);
    }

    /** Writes every dirty data to its file and marks it clean. */
    public void save() {
        cache.forEach((type, data) -> data.filter(SavedData::isDirty).ifPresent(d -> write(type, d)));
    }

    private Path file(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace() + "_" + type.id().getPath() + ".dat");
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            int current = SharedConstants.getCurrentVersion().dataVersion().version();
            if (type.dataFixType() != null) {
                int version = tag.getIntOr("DataVersion", current);
                tag = type.dataFixType().update(DataFixers.getDataFixer(), tag, version, current);
            }
            // A file that does not decode is logged and treated as absent, so a fresh instance replaces it.
            return type.codec().parse(NbtOps.INSTANCE, tag.get("data"))
                    .resultOrPartial(message -> LOGGER.error("Could not load saved data {}: {}", file, message))
                    .orElse(null);
        } catch (IOException e) {
            LOGGER.error("Could not read saved data {}", file, e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> Optional<Tag> encode(SavedDataType<T> type, SavedData data) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) data)
                .resultOrPartial(message -> LOGGER.error("Could not save data {}: {}", type.id(), message));
    }

    private void write(SavedDataType<?> type, SavedData data) {
        encode(type, data).ifPresent(encoded -> {
            CompoundTag tag = new CompoundTag();
            tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
            tag.put("data", encoded);
            Path file = file(type);
            try {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(tag, file);
                data.setDirty(false);
            } catch (IOException e) {
                LOGGER.error("Could not write saved data {}", file, e);
            }
        });
    }
}
