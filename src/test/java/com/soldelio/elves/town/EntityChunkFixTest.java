/*
 * Tests EntityChunkFix, which runs a supplied DataFixer over an entity chunk while holding elf
 * entities out of it, both by direct calls and through a level load. A fake fixer marks everything
 * it is given with a Fixed flag, so the output shows which entities went through the fixer and
 * which passed through unchanged. The load test rewrites the saved overworld.dat to inject
 * entities and a DataVersion, then compares the class's static counters before and after each
 * load.
 */
package com.soldelio.elves.town;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityChunkFixTest {

    /** A fixer that stamps the chunk and every entity it is given, and adds {@code extra} entities. */
    private static DataFixer stamping(int extra) {
        return new DataFixer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
                // Edits a copy, so any change later seen on the caller's chunk can only have come
                // from EntityChunkFix.
                CompoundTag chunk = ((CompoundTag) input.getValue()).copy();
                chunk.putBoolean("Fixed", true);
                ListTag entities = chunk.getListOrEmpty("Entities");
                for (Tag e : entities) ((CompoundTag) e).putBoolean("Fixed", true);
                // Appending entities changes how many vanilla entities come back, which is what
                // sends EntityChunkFix to its fallback ordering in the second half of the first
                // test.
                for (int i = 0; i < extra; i++) entities.add(entity("minecraft:item"));
                chunk.put("Entities", entities);
                // The cast back to T relies on the input value being a CompoundTag, which the cast
                // at the top already requires.
                return new Dynamic<>(input.getOps(), (T) chunk);
            }
        };
    }

    private static CompoundTag entity(String id) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        return tag;
    }

    private static CompoundTag chunk(CompoundTag... entities) {
        ListTag list = new ListTag();
        list.addAll(List.of(entities));
        CompoundTag chunk = new CompoundTag();
        chunk.put("Entities", list);
        return chunk;
    }

    /**
     * Builds the expected form of a vanilla entity after the stamping fixer, as an independent
     * copy, so the original tag still serves as the unfixed expectation.
     */
    private static CompoundTag fixed(CompoundTag e) {
        CompoundTag copy = e.copy();
        copy.putBoolean("Fixed", true);
        return copy;
    }

    @Test
    void elvesAndTheirMountsPassThroughWhileVanillaEntitiesAreFixed() {
        CompoundTag elf = entity("jrhelves:high_elf_blacksmith");
        CompoundTag zombie = entity("minecraft:zombie");
        // The minecart carries an elf passenger, and the expected output keeps the whole cart
        // unstamped, so a vanilla mount with an elf rider is held out along with it.
        CompoundTag cart = entity("minecraft:minecart");
        ListTag riders = new ListTag();
        riders.add(entity("jrhelves:high_elf_guard"));
        cart.put("Passengers", riders);
        CompoundTag pig = entity("minecraft:pig");
        CompoundTag input = chunk(elf, zombie, cart, pig);
        CompoundTag before = input.copy();

        CompoundTag out = EntityChunkFix.update(DataFixTypes.ENTITY_CHUNK, stamping(0), input, 4903, 5003);
        assertEquals(before, input, "the caller's chunk is left alone");
        // Entities come back in their input order, with the elf and its mount untouched and the
        // vanilla ones stamped, while the chunk tag itself is stamped as well.
        assertEquals(List.of(elf, fixed(zombie), cart, fixed(pig)), out.getListOrEmpty("Entities"));
        assertEquals(true, out.getBooleanOr("Fixed", false));
        // A fixer that changes the vanilla count loses the positions: elves go after the vanilla ones.
        CompoundTag grown = EntityChunkFix.update(DataFixTypes.ENTITY_CHUNK, stamping(1), chunk(elf, zombie), 4903, 5003);
        assertEquals(List.of(fixed(zombie), entity("minecraft:item"), elf), grown.getListOrEmpty("Entities"));
        // A chunk with no elves, or with no Entities list at all, yields null instead of a fixed
        // chunk.
        assertNull(EntityChunkFix.update(DataFixTypes.ENTITY_CHUNK, stamping(0), chunk(zombie, pig), 4903, 5003));
        assertNull(EntityChunkFix.update(DataFixTypes.ENTITY_CHUNK, stamping(0), new CompoundTag(), 4903, 5003));
    }

    @Test
    void anOldWorldsEntitiesAreSplitOnLoad(@TempDir Path world) throws Exception {
        new ServerLevel(null, Level.OVERWORLD, world).save();
        Path file = world.resolve("overworld.dat");
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        root.put("Entities", chunk(entity("jrhelves:high_elf_blacksmith"), entity("minecraft:zombie")).get("Entities"));
        NbtIo.writeCompressed(root, file);
        // The counters are static and accumulate across tests, so each assertion compares against
        // a value read just before the load.
        long split = EntityChunkFix.chunksSplit();
        new ServerLevel(null, Level.OVERWORLD, world);
        assertEquals(split, EntityChunkFix.chunksSplit(), "a world of this version needs no fix");

        // Writing a DataVersion of 4903 into the file makes the next load split the chunk once,
        // passing its one elf through.
        root.putInt("DataVersion", 4903);
        NbtIo.writeCompressed(root, file);
        long passed = EntityChunkFix.entitiesPassedThrough();
        new ServerLevel(null, Level.OVERWORLD, world);
        assertEquals(split + 1, EntityChunkFix.chunksSplit());
        assertEquals(passed + 1, EntityChunkFix.entitiesPassedThrough());
    }
}
