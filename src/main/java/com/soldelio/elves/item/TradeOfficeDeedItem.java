package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.economy.CatalogLectern;
import com.soldelio.elves.economy.ColonyManifestBook;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.EntranceStairs;
import com.soldelio.elves.structure.PlacementRules;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.structure.TradeOfficeGenerator;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Trade Office Deed. Using it on elven ground raises the town's trade
 * office together with its TRADER elf — the Expedition Master.
 *
 * <p>Placement rules, in order ({@link DeedPlacementPolicy} decides the
 * town and singleton vetoes):
 * <ol>
 *   <li>dimension gate;</li>
 *   <li>inside an existing town;</li>
 *   <li>singleton — one trade office per town;</li>
 *   <li>registry clearance and a clear 21×21 footprint.</li>
 * </ol>
 *
 * <p>The Master spawns on the structure's "stand" anchor as a
 * {@link HighElfBlacksmith}.
 */
public class TradeOfficeDeedItem extends ElvenDeedItem {

    public TradeOfficeDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client, report success and stop; placement happens only on the server.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (DimensionRules.refuse(context.getLevel(), context.getPlayer())) return InteractionResult.FAIL;
        ServerLevel level = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();

        TownRegistry registry = TownRegistry.get(level);
        // The town is found from the clicked block, before the site origin is computed.
        TownRecord town = registry.townNear(clicked);
        if (town == null) {
            if (player != null) player.sendSystemMessage(
                    Component.literal(DeedPlacementPolicy.requiresCenterMessage())
                            .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // A non-null result is the refusal text, shown to the player unchanged.
        String clash = DeedPlacementPolicy.refuseVendorSingleton(
                registry, town, "trade_office", ElfProfession.EXPEDITION_MASTER);
        if (clash != null) {
            if (player != null) player.sendSystemMessage(
                    Component.literal(clash).withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        // Turn the structure's front toward the player.
        Direction front = player != null ? player.getDirection().getOpposite() : Direction.NORTH;
        // The site is 21 blocks square. front is the side the player faces from, and a null player
        // gets NORTH.
        SitePlacement site = SitePlacement.at(clicked, Direction.NORTH, front, 21);
        BlockPos origin = site.origin();

        // Footprint bounds, including the entrance, for the placed rotation.
        BlockPos span = origin.offset(20, 12, 20);
        // Span height is 12 (origin plus 12), and the offset of 20 covers local columns 0 to 20.
        // The returned bounds also include the entrance.
        BlockPos[] fp = site.entranceBounds(span.getY() - origin.getY());
        if (PlacementClearance.refuse(registry, fp[0], fp[1], player)) return InteractionResult.FAIL;
        // Refuse an obstructed site, then clear it.
        if (PlacementRules.refuseObstructed(level, origin, 21, 12, player)) {
            return InteractionResult.FAIL;
        }
        // Eviction is the first world change, so it must stay after every refusal check.
        PlacementRules.evict(level, origin, 21, 12);

        // Places the generator's manifest after the site applies its rotation, so the layout
        // follows front.
        ElvenBlacksmithGenerator.placeAll(level, origin,
                site.apply(TradeOfficeGenerator.generate()));
        // Fill under the floor down to the terrain.
        fillFoundationSkirt(level, site);
        // Stair approach to the entrance.
        EntranceStairs.build(level, site);
        // Hang the structure's item frames.
        for (ElvenBlacksmithGenerator.FrameSpec spec : TradeOfficeGenerator.itemFrames()) {
            // Frame position and facing both go through the site, so the frames turn with the
            // building.
            ItemFrame frame = new ItemFrame(level, site.world(spec.pos()),
                    site.rotation().rotate(spec.facing()));
            frame.setItem(new ItemStack(spec.item()), false);
            level.addFreshEntity(frame);
        }
        // The footprint is recorded only after a successful build, using the same bounds the
        // clearance check used.
        registry.addFootprint("trade_office", fp[0], fp[1]);

        // Anchor the Master's stand point, record the vault bounds, and
        // place the Colony Manifest on the lectern.
        BlockPos stand = site.world(TradeOfficeGenerator.STAND);
        town.putAnchor("trade_office", stand);
        DeedVault.rememberBounds(town, DeedVault.TRADE_OFFICE_VAULT_MIN, DeedVault.TRADE_OFFICE_VAULT_MAX,
                site.world(TradeOfficeGenerator.VAULT_MIN),
                site.world(TradeOfficeGenerator.VAULT_MAX));
        BlockPos lectern = site.world(TradeOfficeGenerator.CATALOG_LECTERN);
        CatalogLectern.Result book = CatalogLectern.bind(level, lectern, ColonyManifestBook.createBook());
        // A failed manifest book is only logged. The office still counts as placed and the deed is
        // still used up.
        if (!book.ok()) {
            JrhElves.LOGGER.warn(
                    "[jrhelves] Trade Office Colony Manifest book NOT placed: {} missed / {} placed"
                            + " at lectern {} (block there: {})",
                    book.missed(), book.placed(), lectern,
                    level.getBlockState(lectern));
        }
        // Marks the registry so the new anchor and vault bounds are saved.
        registry.setDirty();

        // If create returns null, no Master is spawned or recorded, but the office stays and the
        // deed is still consumed.
        HighElfBlacksmith master = ModEntities.HIGH_ELF_BLACKSMITH.create(
                level, EntitySpawnReason.MOB_SUMMONED);
        if (master != null) {
            // The Master is recorded as an idle TRADER colonist at the stand.
            ElfRecord rec = new ElfRecord(UUID.randomUUID(), null, stand, null, null, ElfRole.TRADER,
                    ElfProfession.EXPEDITION_MASTER, ElfState.IDLE, 1, 0, null, stand);
            // Links the record to this town before the registry stores it.
            rec.setTownId(town.townId());
            registry.put(rec);
            // The 0.5 offsets center the Master on the stand block. Yaw 180 sets the facing.
            master.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 180.0f, 0.0f);
            // Binding happens before addFreshEntity, so the entity already holds its record when
            // it joins the world.
            master.bindToRecord(rec, registry);
            level.addFreshEntity(master);
        }

        if (player != null) {
            player.sendSystemMessage(Component.literal(
                    "Elven Trade Office established -- the Expedition Master takes up the ledger.").withStyle(accent));
            // Creative players keep the deed.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("Trade Office placed at {} (town {}).", origin, town.townId());
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Foundation fill: each floor column is filled straight down with smooth
     * quartz until solid ground, at most 12 blocks deep.
     */
    private static void fillFoundationSkirt(ServerLevel level, SitePlacement site) {
        BlockState skirt = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        // Each column is filled at most 12 blocks deep. If no solid block is found within that
        // depth, a gap stays below the fill.
        int maxSkirt = 12;
        for (int lx = 0; lx < 21; lx++) {
            for (int lz = 0; lz < 21; lz++) {
                BlockPos floor = site.world(new BlockPos(lx, 0, lz));
                // Starts one block below the floor, so the floor block itself is never
                // overwritten.
                var cursor = floor.below().mutable();
                for (int i = 0; i < maxSkirt; i++) {
                    BlockState state = level.getBlockState(cursor);
                    // Stops at the first block that is neither air nor replaceable. Water and
                    // grass are filled over.
                    if (!state.isAir() && !state.canBeReplaced()) break;
                    level.setBlock(cursor, skirt, Block.UPDATE_ALL);
                    cursor.move(Direction.DOWN);
                }
            }
        }
    }
}
