package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.economy.CatalogLectern;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.economy.ElvenDeedCatalogBook;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.DeedOfficeGenerator;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.EntranceStairs;
import com.soldelio.elves.structure.OfficeGenerator;
import com.soldelio.elves.structure.PlacementRules;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.List;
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
 * The town-office deeds -- one item class for both the Deed Office and the
 * Recruitment Office. They differ only in the structure stamped, the anchor
 * name, and the profession of the elf they house.
 *
 * <p>On successful placement the deed:
 * <ol>
 *   <li>refuses outside the allowed dimension, like every town deed;</li>
 *   <li>stamps the office's generator manifest at the targeted site;</li>
 *   <li>spawns the composed {@code ItemFrame}s at their world positions;</li>
 *   <li>records the footprint and a named anchor on the town;</li>
 *   <li>for the Deed Office, records the vault bounds and binds the catalog book
 *       to its lectern;</li>
 *   <li>spawns the housed elf on the stand tile;</li>
 *   <li>consumes one deed (creative-exempt).</li>
 * </ol>
 */
public class OfficeDeedItem extends ElvenDeedItem {

    private final OfficeGenerator.Office office;
    private final ElfProfession fixtureProfession;
    private final String anchorName;
    private final String placedMessage;

    public OfficeDeedItem(Item.Properties properties, ChatFormatting accent,
            String tooltip, OfficeGenerator.Office office) {
        super(properties, accent, tooltip);
        this.office = office;
        // Only DEED_OFFICE becomes the deed clerk. Every other Office value is treated as the
        // recruitment office.
        boolean deeds = office == OfficeGenerator.Office.DEED_OFFICE;
        this.fixtureProfession = deeds ? ElfProfession.DEED_CLERK : ElfProfession.RECRUITER;
        this.anchorName = deeds ? "deed_office" : "recruitment_office";
        this.placedMessage = deeds
                ? "Deed Office established -- the Elven Architect unrolls his plans."
                : "Recruitment Office established -- the recruiter posts the notices.";
    }

    private boolean deedOffice() {
        return office == OfficeGenerator.Office.DEED_OFFICE;
    }

    private int size() {
        // The Deed Office is 17 x 17 and the recruitment office is 11 x 11. fillFoundationSkirt
        // and the placement bounds both use this value.
        return deedOffice() ? 17 : 11;
    }

    private int topY() {
        return deedOffice() ? 9 : 10;
    }

    private List<BlockPlacement> manifest() {
        return deedOffice() ? DeedOfficeGenerator.generate() : OfficeGenerator.generate(office);
    }

    private List<ElvenBlacksmithGenerator.FrameSpec> frames() {
        return deedOffice() ? DeedOfficeGenerator.itemFrames() : OfficeGenerator.itemFrames(office);
    }

    /** The housed elf's stand tile in the generator's local frame. */
    private BlockPos standTile() {
        return deedOffice() ? DeedOfficeGenerator.STAND : OfficeGenerator.STAND;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (DimensionRules.refuse(context.getLevel(), context.getPlayer())) {
            return InteractionResult.FAIL;
        }
        ServerLevel server = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();

        BlockPos clicked = context.getClickedPos();
        // The building faces back toward the player. Without a player it falls back to facing
        // north.
        Direction front = player != null
                ? player.getDirection().getOpposite()
                : Direction.NORTH;

        SitePlacement site = SitePlacement.at(clicked, Direction.NORTH, front, size());
        BlockPos origin = site.origin();

        TownRegistry registry = TownRegistry.get(server);
        TownRecord town;
        if (deedOffice()) {
            // The deed office joins the town containing the site, if any.
            town = registry.joinTownOnly(origin, null, null);
        } else {
            // The recruitment office needs an existing town nearby.
            town = registry.townNear(origin);
            if (town == null) {
                if (player != null) {
                    player.sendSystemMessage(Component.literal(DeedPlacementPolicy.requiresCenterMessage())
                            .withStyle(ChatFormatting.RED));
                }
                return InteractionResult.FAIL;
            }
        }
        // One office of each kind per town.
        String vendorRefusal = DeedPlacementPolicy.refuseVendorSingleton(
                registry, town, anchorName, fixtureProfession);
        if (vendorRefusal != null) {
            if (player != null) {
                player.sendSystemMessage(Component.literal(vendorRefusal).withStyle(ChatFormatting.RED));
            }
            return InteractionResult.FAIL;
        }

        // For the Deed Office this is origin + (16, 9, 16). For the recruitment office it is
        // origin + (10, 10, 10).
        BlockPos boundsMax = origin.offset(size() - 1, topY(), size() - 1);
        // fp is the corner pair used for the clearance check and later recorded by addFootprint.
        // Recording the same pair keeps later clearance checks in step with this one.
        BlockPos[] fp = site.entranceBounds(boundsMax.getY() - origin.getY());
        if (PlacementClearance.refuse(registry, fp[0], fp[1], player)) {
            return InteractionResult.FAIL;
        }
        if (PlacementRules.refuseObstructed(server, origin, size(), topY(), player)) {
            return InteractionResult.FAIL;
        }
        // Eviction runs only after all refusals pass. From here on the placement has no way to
        // back out.
        PlacementRules.evict(server, origin, size(), topY());
        ElvenBlacksmithGenerator.placeAll(server, origin, site.apply(manifest()));
        // The skirt is filled after the manifest and before the stairs, so it fills gaps under the
        // finished base.
        fillFoundationSkirt(server, site, size());
        EntranceStairs.build(server, site);
        for (ElvenBlacksmithGenerator.FrameSpec spec : frames()) {
            // Facing must follow the site rotation, like the block placements.
            ItemFrame frame = new ItemFrame(server, site.world(spec.pos()), site.rotation().rotate(spec.facing()));
            // Each frame gets its own new ItemStack.
            frame.setItem(new ItemStack(spec.item()), false);
            server.addFreshEntity(frame);
        }
        // The footprint is keyed by the anchor name, so the same key is used for every office of
        // this kind.
        registry.addFootprint(anchorName, fp[0], fp[1]);

        BlockPos stand = site.world(standTile());
        // The anchor points to the elf's stand tile, not to the site origin.
        if (town != null) town.putAnchor(anchorName, stand);

        // The Deed Office keeps the catalog book on a lectern in its vault.
        if (deedOffice()) {
            // Record the vault's bounds on the town.
            if (town != null) {
                DeedVault.rememberBounds(town,
                        site.world(DeedOfficeGenerator.VAULT_MIN),
                        site.world(DeedOfficeGenerator.VAULT_MAX));
            }
            BlockPos lecternPos = site.world(DeedOfficeGenerator.CATALOG_LECTERN);
            // Without a town, null is passed to createBook.
            CatalogLectern.Result book = CatalogLectern.bind(server, lecternPos,
                    ElvenDeedCatalogBook.createBook(town));
            if (!book.ok()) {
                // Warn instead of failing silently.
                JrhElves.LOGGER.warn(
                        "[jrhelves] Deed Office catalog book NOT placed: {} missed / {} placed at lectern {} (block there: {})",
                        book.missed(), book.placed(), lecternPos,
                        server.getBlockState(lecternPos));
            }
        }
        // The elf record is put into the registry after this call.
        registry.setDirty();

        // The housed elf: record first, then bind, then add to the level.
        HighElfBlacksmith elf = ModEntities.HIGH_ELF_BLACKSMITH.create(server, EntitySpawnReason.MOB_SUMMONED);
        if (elf != null) {
            // The elf has no shop id. The stand tile is both its home position and the last
            // argument.
            ElfRecord record = new ElfRecord(UUID.randomUUID(), null, stand, null, null,
                    ElfRole.TRADER, fixtureProfession, ElfState.IDLE, 1, 0, null, stand);
            if (town != null) record.setTownId(town.townId());
            // If create returns null, no record is made and no elf appears. The building and
            // anchors still stay.
            registry.put(record);
            // The + 0.5 offsets centre the elf on the stand block.
            elf.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.0F, 0.0F);
            elf.bindToRecord(record, registry);
            server.addFreshEntity(elf);
        }

        if (player != null) {
            player.sendSystemMessage(Component.literal(placedMessage).withStyle(accent));
            // The deed is consumed only with a player present who is not in creative mode. A use
            // without a player does not consume it.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("{} placed at {} (anchor {}, town {}).", office, origin, anchorName,
                town != null ? town.townId() : "standalone");
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Fills air and replaceable blocks under every footprint cell with smooth
     * quartz, up to 12 blocks deep, so the building doesn't float.
     */
    private static void fillFoundationSkirt(ServerLevel level, SitePlacement site, int size) {
        // Each column stops at the first block that is neither air nor replaceable, and goes at
        // most 12 deep. A 17 x 17 site has 289 columns, so up to 3468 blocks are set.
        BlockState quartz = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                BlockPos pad = site.world(new BlockPos(x, 0, z));
                BlockPos.MutableBlockPos p = pad.below().mutable();
                for (int i = 0; i < 12; i++) {
                    BlockState existing = level.getBlockState(p);
                    if (!existing.isAir() && !existing.canBeReplaced()) break;
                    // Flag 3 both updates neighbours and sends the change to clients.
                    level.setBlock(p, quartz, Block.UPDATE_ALL);
                    p.move(Direction.DOWN);
                }
            }
        }
    }
}
