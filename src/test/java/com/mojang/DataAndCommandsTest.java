package com.mojang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataAndCommandsTest {

    record Town(UUID id, String state, Optional<Integer> y, List<String> placed, Map<String, Double> radii) {
        static final Codec<Town> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Town::id),
                Codec.STRING.optionalFieldOf("state", "IDLE").forGetter(Town::state),
                Codec.INT.optionalFieldOf("y").forGetter(Town::y),
                Codec.STRING.listOf().optionalFieldOf("placed", List.of()).forGetter(Town::placed),
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("radii", Map.of()).forGetter(Town::radii)
        ).apply(i, Town::new));
    }

    static final class Ledger extends SavedData {
        final List<Town> towns = new ArrayList<>();

        Ledger() {
        }

        Ledger(List<Town> towns) {
            this.towns.addAll(towns);
        }
    }

    static final SavedDataType<Ledger> LEDGER = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("jrhelves", "test_ledger"), Ledger::new,
            RecordCodecBuilder.create(i -> i.group(Town.CODEC.listOf().fieldOf("towns").forGetter(l -> l.towns))
                    .apply(i, Ledger::new)),
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    @Test
    void recordCodecOmitsDefaultsAndRejectsBadFields() {
        UUID id = UUID.randomUUID();
        CompoundTag plain = (CompoundTag) Town.CODEC.encodeStart(NbtOps.INSTANCE,
                new Town(id, "IDLE", Optional.empty(), List.of(), Map.of())).getOrThrow();
        // Defaults and empty optionals are not written, and read back as the defaults.
        assertEquals(List.of("id"), List.copyOf(plain.keySet()));
        assertEquals(new Town(id, "IDLE", Optional.empty(), List.of(), Map.of()),
                Town.CODEC.parse(NbtOps.INSTANCE, plain).getOrThrow());

        Map<String, Double> radii = new LinkedHashMap<>();
        radii.put("well", 8.0);
        radii.put("center", 24.0);
        radii.put("anvil", 4.0);
        Town full = new Town(id, "WORK", Optional.of(70), List.of("house", "forge"), radii);
        Town back = Town.CODEC.parse(NbtOps.INSTANCE, Town.CODEC.encodeStart(NbtOps.INSTANCE, full).getOrThrow())
                .getOrThrow();
        assertEquals(full, back);
        assertEquals(List.of("well", "center", "anvil"), List.copyOf(back.radii().keySet()));

        // A missing required field, or an optional one of the wrong type, fails the whole record.
        CompoundTag noId = plain.copy();
        noId.remove("id");
        assertTrue(Town.CODEC.parse(NbtOps.INSTANCE, noId).isError());
        CompoundTag badState = plain.copy();
        badState.putInt("state", 3);
        assertTrue(Town.CODEC.parse(NbtOps.INSTANCE, badState).isError());
    }

    @Test
    void savedDataIsWrittenWhenDirtyAndReadBackOnFirstAccess(@TempDir Path folder) {
        DimensionDataStorage storage = new DimensionDataStorage(folder);
        assertNull(storage.get(LEDGER));
        Ledger ledger = storage.computeIfAbsent(LEDGER);
        assertEquals(ledger, storage.computeIfAbsent(LEDGER));
        Town town = new Town(UUID.randomUUID(), "WORK", Optional.of(64), List.of("well"), Map.of("well", 8.0));
        ledger.towns.add(town);
        storage.save();
        assertNull(new DimensionDataStorage(folder).get(LEDGER), "clean data is not written");

        ledger.setDirty();
        storage.save();
        assertFalse(ledger.isDirty());
        Ledger reloaded = new DimensionDataStorage(folder).get(LEDGER);
        assertNotSame(ledger, reloaded);
        assertEquals(List.of(town), reloaded.towns);
    }

    @Test
    void dispatcherParsesArgumentsAndHidesNodesTheSourceCannotUse() throws CommandSyntaxException {
        // The source is a permission level.
        CommandDispatcher<Integer> dispatcher = new CommandDispatcher<>();
        List<String> added = new ArrayList<>();
        dispatcher.register(LiteralArgumentBuilder.<Integer>literal("town")
                .then(LiteralArgumentBuilder.<Integer>literal("info").executes(ctx -> 7))
                .then(LiteralArgumentBuilder.<Integer>literal("anchor")
                        .then(RequiredArgumentBuilder.<Integer, String>argument("name", StringArgumentType.word())
                                .executes(ctx -> {
                                    added.add(StringArgumentType.getString(ctx, "name"));
                                    return 1;
                                })))
                .then(LiteralArgumentBuilder.<Integer>literal("fill").requires(level -> level >= 2)
                        .executes(ctx -> 1)
                        .then(RequiredArgumentBuilder.<Integer, Integer>argument("n", IntegerArgumentType.integer(0))
                                .executes(ctx -> IntegerArgumentType.getInteger(ctx, "n")))));

        assertEquals(7, dispatcher.execute("town info", 0));
        assertEquals(1, dispatcher.execute("town anchor smith_shop_1", 0));
        assertEquals(List.of("smith_shop_1"), added);
        assertEquals(1, dispatcher.execute("town fill", 2));
        assertEquals(3, dispatcher.execute("town fill 3", 2));

        Map<String, String> failures = Map.of(
                "town fill 3", "Incorrect argument for command",  // hidden below level 2
                "village info", "Unknown command",
                "town", "Unknown or incomplete command",
                "town anchor", "Unknown or incomplete command",
                "town anchor bad!name", "Expected whitespace",
                "town info now", "Incorrect argument for command");
        failures.forEach((input, message) -> {
            CommandSyntaxException e = assertThrows(CommandSyntaxException.class, () -> dispatcher.execute(input, 0));
            assertTrue(e.getMessage().startsWith(message), input + ": " + e.getMessage());
        });
        CommandSyntaxException negative = assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("town fill -1", 2));
        assertTrue(negative.getMessage().contains("must not be less than 0"), negative.getMessage());
    }
}
