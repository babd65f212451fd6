// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: only what the mod uses.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes a compound as a gzip file: each tag is its payload, a compound entry is its type
 * id, name and payload, and each list element carries its type id.
 */
public final class NbtIo {

    private NbtIo() {
    }

    /** Writes {@code tag} to {@code path}, replacing the file. */
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            tag.write(out);
        }
    }

    /** Reads the compound that {@link #writeCompressed} wrote to {@code path}. */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    private static Tag read(byte type, DataInput in) throws IOException {
        return switch (type) {
            case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add(read(in.readByte(), in));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag tag = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) tag.put(in.readUTF(), read(t, in));
                yield tag;
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                yield new IntArrayTag(data);
            }
            case Tag.TAG_END -> EndTag.INSTANCE;
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
