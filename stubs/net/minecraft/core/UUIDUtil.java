// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: only what the mod uses.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.UUID;

/** UUIDs in saves: four ints, most significant first. */
public final class UUIDUtil {
    /** Writes a UUID as a packed list of four ints. */
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(stream -> {
        int[] ints = stream.toArray();
        if (ints.length != 4) return DataResult.error(() -> "Input is not a list of 4 ints: " + Arrays.toString(ints));
        return DataResult.success(uuidFromIntArray(ints));
    }, uuid -> Arrays.stream(uuidToIntArray(uuid)));

    private UUIDUtil() {
    }

    /** The UUID of four ints, most significant first. */
    public static UUID uuidFromIntArray(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    /** The four ints of a UUID, most significant first. */
    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
