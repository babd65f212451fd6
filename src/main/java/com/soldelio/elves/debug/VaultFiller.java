package com.soldelio.elves.debug;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.economy.ColonyCost;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * TEST PLANE — "/jrhelves dev fillvault": force-deposit the nearest town's
 * colony cost into its Trade Office vault chests, so the Expedition Master's
 * readiness check can flip to READY without hauling stacks by hand.
 *
 * The result is still judged by ColonyCost.readyToDispatch on a fresh count of
 * the vault chests. The fill walks the vault box through DeedVault.collect,
 * stacking each currency's deposit item and spawning a chest at the first clear
 * cell of the box whenever the existing chests are full. Only when no clear cell
 * is left does an amount stay undeposited.
 */
public final class VaultFiller {

    /** Fallback box around the stand if the vault bounds aren't registered. */
    private static final BlockPos FALLBACK_MIN_OFFSET = new BlockPos(-9, -1, -9);
    private static final BlockPos FALLBACK_MAX_OFFSET = new BlockPos(9, 7, 9);

    /** A representative item per currency. */
    private static final Map<ElvenDeedCurrency, Item> DEPOSIT_ITEMS = new EnumMap<>(Map.ofEntries(
            Map.entry(ElvenDeedCurrency.QUARTZ_BLOCKS, Items.QUARTZ_BLOCK),
            Map.entry(ElvenDeedCurrency.STONE_BRICKS, Items.STONE_BRICKS),
            Map.entry(ElvenDeedCurrency.COBBLESTONE, Items.COBBLESTONE),
            Map.entry(ElvenDeedCurrency.TIMBER, Items.OAK_LOG),
            Map.entry(ElvenDeedCurrency.IRON_BLOCKS, Items.IRON_BLOCK),
            Map.entry(ElvenDeedCurrency.GOLD_BLOCKS, Items.GOLD_BLOCK),
            Map.entry(ElvenDeedCurrency.LAPIS_BLOCKS, Items.LAPIS_BLOCK),
            Map.entry(ElvenDeedCurrency.WOOL, Items.WOOL.white()),
            Map.entry(ElvenDeedCurrency.GLASS, Items.GLASS),
            Map.entry(ElvenDeedCurrency.COAL_BLOCKS, Items.COAL_BLOCK),
            Map.entry(ElvenDeedCurrency.PAPER, Items.PAPER),
            Map.entry(ElvenDeedCurrency.LEATHER, Items.LEATHER),
            Map.entry(ElvenDeedCurrency.SEA_LANTERNS, Items.SEA_LANTERN),
            Map.entry(ElvenDeedCurrency.END_RODS, Items.END_ROD),
            Map.entry(ElvenDeedCurrency.BLAZE_RODS, Items.BLAZE_ROD),
            Map.entry(ElvenDeedCurrency.EMERALD_BLOCKS, Items.EMERALD_BLOCK)));

    private VaultFiller() {}

    /** TEST PLANE: 1x the full colony cost. */
    public static int fill(CommandSourceStack source) {
        return fill(source, 1);
    }

    /**
     * TEST PLANE: deficit-fill the nearest town's vault box to {@code multiplier}x
     * the full colony cost, spawning chests as the box fills so the whole stockpile
     * lands. {@code 1} = exactly the colony cost; {@code 2} = double-stocked.
     *
     * @return 1 on READY (readyToDispatch after the fill), else 0.
     */
    public static int fill(CommandSourceStack source, int multiplier) {
        // Null when the command is not run by a player, for example from the console or a command
        // block.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("/jrhelves dev fillvault is player-only."));
            return 0;
        }
        ServerLevel level = source.getLevel();
        TownRecord town = TownRegistry.get(level).townNear(player.blockPosition());
        // A missing town and a town without a trade_office anchor both end in the same failure.
        BlockPos stand = town == null ? null : town.anchor("trade_office");
        if (stand == null) {
            source.sendFailure(Component.literal("No Trade Office nearby."));
            return 0;
        }
        BlockPos[] box = DeedVault.bounds(town, "trade_office_vault_min", "trade_office_vault_max");
        // Fallback box is 19 x 9 x 19 around the stand: -9..9 on X and Z, one layer below to seven
        // above.
        BlockPos min = box != null ? box[0] : stand.offset(FALLBACK_MIN_OFFSET);
        BlockPos max = box != null ? box[1] : stand.offset(FALLBACK_MAX_OFFSET);

        Map<ElvenDeedCurrency, Integer> target = new EnumMap<>(ElvenDeedCurrency.class);
        // Each currency's cost is multiplied: 10 cobblestone at x2 targets 20. A multiplier of 0
        // or less gives a target of 0 or less, so nothing is deposited.
        ColonyCost.compute().forEach((c, n) -> target.put(c, n * multiplier));

        List<Container> vault = DeedVault.collect(level, min, max);
        Map<ElvenDeedCurrency, Integer> deposited = new EnumMap<>(ElvenDeedCurrency.class);
        Map<ElvenDeedCurrency, Integer> undeposited = new EnumMap<>(ElvenDeedCurrency.class);
        int chestsSpawned = 0;
        for (Map.Entry<ElvenDeedCurrency, Integer> req : target.entrySet()) {
            // Deficit against a fresh count of the current vault, so stock already there counts
            // toward the target. If the vault already holds the target or more, need is zero or
            // less and nothing of this currency is deposited.
            int need = req.getValue() - DeedVault.totals(vault).getOrDefault(req.getKey(), 0);
            Item item = DEPOSIT_ITEMS.get(req.getKey());
            // A currency with no entry in DEPOSIT_ITEMS is skipped silently. It is recorded in
            // neither deposited nor undeposited.
            while (need > 0 && item != null) {
                int put = deposit(vault, item, need);
                need -= put;
                if (put > 0) {
                    deposited.merge(req.getKey(), put, Integer::sum);
                }
                if (need > 0) {
                    // Chests full for this item — spawn a fresh chest in a clear
                    // cell of the box, re-collect, and keep stuffing. With no
                    // clear cell left the rest stays undeposited.
                    if (!placeChest(level, min, max)) {
                        // The remainder is reported as undeposited and this currency stops. Later
                        // currencies still try, and may find space that earlier ones left.
                        undeposited.merge(req.getKey(), need, Integer::sum);
                        break;
                    }
                    chestsSpawned++;
                    // Re-collect so the new chest is in the list. Without this, deposit keeps
                    // returning 0 and every pass spawns another chest until the box runs out of
                    // clear cells.
                    vault = DeedVault.collect(level, min, max);
                }
            }
        }
        // READY is judged on a fresh count of the box, not on the deposited map, so stock already
        // present and anything that failed to land are both reflected.
        Map<ElvenDeedCurrency, Integer> totals = DeedVault.totals(DeedVault.collect(level, min, max));
        boolean ready = ColonyCost.readyToDispatch(totals);
        StringBuilder sb = new StringBuilder();
        // EnumMap order, so currencies are listed in enum declaration order.
        deposited.forEach((c, n) -> sb.append(sb.length() > 0 ? ", " : "").append(n).append(" ").append(c.label()));
        // Effectively-final copy for the message lambda below.
        final int spawned = chestsSpawned;
        source.sendSuccess(() -> Component.literal("Vault Filler (x" + multiplier + "): deposited "
                        + (sb.length() == 0 ? "nothing (already stocked)" : sb.toString())
                        + (spawned > 0 ? " -- " + spawned + " chest(s) spawned in the vault." : "."))
                .withStyle(ChatFormatting.AQUA), false);
        if (!undeposited.isEmpty()) {
            StringBuilder shortfall = new StringBuilder();
            undeposited.forEach((c, n) -> shortfall.append(shortfall.length() > 0 ? ", " : "").append(n).append(" ").append(c.label()));
            source.sendSuccess(() -> Component.literal("Vault Filler: the vault box is physically FULL -- could not deposit: "
                    + shortfall + ".").withStyle(ChatFormatting.YELLOW), false);
        }
        source.sendSuccess(() -> Component.literal("Vault Filler: readyToDispatch = " + ready + (ready
                ? " -- the Expedition Master will read READY within 2 seconds."
                : " -- vault box full before the 1x cost was met; check the log."))
                .withStyle(ready ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        JrhElves.LOGGER.info("Vault Filler: town {} x{} deposited {} chestsSpawned={} undeposited={} ready={}",
                town.townId(), multiplier, deposited, spawned, undeposited, ready);
        // Command result: 1 only when the stockpile covers the 1x colony cost, whatever the
        // multiplier.
        return ready ? 1 : 0;
    }

    /** Stack up to {@code count} of {@code item} across the vault; returns amount placed. */
    private static int deposit(List<Container> vault, Item item, int count) {
        int remaining = count;
        for (Container box : vault) {
            boolean touched = false;
            // Slots are filled in index order, so an empty slot can be used before a later partial
            // stack of the same item.
            for (int i = 0; i < box.getContainerSize() && remaining > 0; i++) {
                ItemStack slot = box.getItem(i);
                if (slot.isEmpty()) {
                    // A new stack is capped at the item's max stack size. With 100 remaining and a
                    // limit of 64, this slot gets 64 and the next slot 36.
                    int put = Math.min(remaining, new ItemStack(item).getMaxStackSize());
                    box.setItem(i, new ItemStack(item, put));
                    remaining -= put;
                    touched = true;
                } else if (slot.is(item) && slot.getCount() < slot.getMaxStackSize()) {
                    // Tops up only the free room: a stack of 50 with a limit of 64 takes at most
                    // 14.
                    int put = Math.min(remaining, slot.getMaxStackSize() - slot.getCount());
                    slot.grow(put);
                    remaining -= put;
                    touched = true;
                }
            }
            // Flag each chest we wrote to (even if no completely-empty slot) so
            // the world saves the deposit and it survives reload.
            if (touched) {
                box.setChanged();
            }
            if (remaining == 0) {
                break;
            }
        }
        // Amount actually placed. It is 0 when every chest is full or holds only other items.
        return count - remaining;
    }

    /**
     * Spawn one vanilla {@link Blocks#CHEST} in the first clear cell of the box
     * (air or replaceable, above a sturdy floor), so the next collect sees
     * another empty slot-set.
     *
     * @return true if a chest was placed.
     */
    private static boolean placeChest(ServerLevel level, BlockPos min, BlockPos max) {
        // betweenClosed hands out a reused mutable position, hence immutable() when placing.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockState at = level.getBlockState(pos);
            BlockState under = level.getBlockState(pos.below());
            // The floor can lie one layer below min and outside the box. Cells hanging over air
            // are skipped.
            if ((at.isAir() || at.canBeReplaced())
                    && under.isFaceSturdy(level, pos.below(), Direction.UP)) {
                // Flag 3 is a block update plus a client sync, so the chest appears and neighbours
                // react.
                level.setBlock(pos.immutable(), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
                return true;
            }
        }
        return false;
    }
}
