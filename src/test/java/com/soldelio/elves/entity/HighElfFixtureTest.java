/*
 * Drives a deed-clerk elf, the Architect, through real player interactions on a server level. A
 * town is registered, a clerk row is tied to it and the entity is bound to that row, and a player
 * stands near the post. Sneak-clicks step through the deed catalog and report the current deed,
 * and the distinct messages gathered over one full round show which deeds are offered. The Trade
 * Office deed appears only once every anchor that TownCompletion requires is set. After the town
 * center deed is selected, the clerk's name shows it, and a plain click arms its purchase.
 */
package com.soldelio.elves.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.economy.ElvenDeedCatalogBook;
import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownCompletion;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Architect's counter: browse with sneak-clicks, arm with a click. */
class HighElfFixtureTest {

    /**
     * Id of the deed that the test selects and arms.
     */
    private static final String TOWN_CENTER_DEED = "jrhelves:town_center_deed";
    private static EntityType<HighElfBlacksmith> elves;

    @BeforeAll
    static void register() {
        // Vanilla registries are bootstrapped before the test adds its own entries to them.
        Bootstrap.bootStrap();
        // The offices' manifests place the catalog lectern.
        ModBlocks.registerCatalogLectern();
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves_test", "architect"));
        // The type is registered so that the clerk entity can be created from it like any other.
        elves = Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.of(HighElfBlacksmith::new, MobCategory.CREATURE).sized(0.6F, 2.0F).build(key));
        DefaultAttributes.put(elves, HighElfBlacksmith.createAttributes().build());
    }

    private ServerPlayer player;
    private HighElfBlacksmith architect;

    /**
     * Sneak is set only for the one interaction and cleared afterwards, so it never carries into
     * the next click; returns the newest message, or an empty string if none has arrived yet.
     */
    private String click(boolean sneak) {
        player.setShiftKeyDown(sneak);
        player.interactOn(architect, InteractionHand.MAIN_HAND, architect.position());
        player.setShiftKeyDown(false);
        return player.messages().isEmpty() ? "" : player.messages().get(player.messages().size() - 1).getString();
    }

    @Test
    void browseAndArm(@TempDir Path dir) {
        ServerLevel level = new MinecraftServer(dir).overworld();
        TownRegistry registry = TownRegistry.get(level);
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        registry.putTown(town);

        BlockPos post = new BlockPos(6, 64, 6);
        ElfRecord row = new ElfRecord(UUID.randomUUID(), null, post, null, null,
                ElfRole.TRADER, ElfProfession.DEED_CLERK, ElfState.IDLE, 1, 0, null, post);
        // The row is tied to the town before binding, so the clerk offers that town's catalog.
        row.setTownId(town.townId());
        registry.put(row);
        architect = elves.create(level, EntitySpawnReason.MOB_SUMMONED);
        architect.snapTo(post.getX() + 0.5, post.getY(), post.getZ() + 0.5, 0.0F, 0.0F);
        architect.bindToRecord(row, registry);
        level.addFreshEntity(architect);
        player = new ServerPlayer(level, "Buyer");
        // The player stands two blocks south of the clerk, within reach of an interaction.
        player.snapTo(6.5, 64, 8.5, 0.0F, 0.0F);
        level.addFreshEntity(player);

        // Sneak-clicks go round the catalog; the Trade Office deed waits for a complete town.
        String tradeOffice = ElvenDeedCatalogBook.displayName("jrhelves:trade_office_deed");
        Set<String> shown = new HashSet<>();
        // Clicking once per catalog entry goes all the way round, and gathering the messages in a
        // set drops repeats; one fewer distinct message than there are entries means one deed was
        // skipped.
        for (int i = 0; i < ElvenDeedBills.allIds().size(); i++) shown.add(click(true));
        assertEquals(ElvenDeedBills.allIds().size() - 1, shown.size());
        assertTrue(shown.stream().noneMatch(m -> m.startsWith(tradeOffice)));
        // Setting every required anchor at the clerk's post completes the town.
        TownCompletion.REQUIRED_FOR_COMPLETION.forEach(r -> town.putAnchor(r.anchorPrefix(), post));
        shown.clear();
        for (int i = 0; i < ElvenDeedBills.allIds().size(); i++) shown.add(click(true));
        assertTrue(shown.stream().anyMatch(m -> m.startsWith(tradeOffice)));

        String name = ElvenDeedCatalogBook.displayName(TOWN_CENTER_DEED);
        // Sneak-clicks go on until the town center deed's message comes up, and that deed stays
        // selected.
        while (!click(true).startsWith(name)) { }
        // Selecting a deed also renames the clerk to show what it is selling.
        assertEquals("Elven Architect -- selling: " + name, architect.getName().getString());

        // A click arms the purchase.
        assertEquals("Buy " + name + " for 9 Emerald Blocks? Click again to confirm.", click(false));
    }
}
