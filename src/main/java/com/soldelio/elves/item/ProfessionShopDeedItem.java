/*
 * Runs when a profession shop deed is used on a block, on the server only. It looks up the shop
 * spec for the deed's profession, fixes an 11-block square site turned to face the player, and
 * refuses if the site's clearance or obstruction checks fail. Only after all checks pass does it
 * change the world: it clears the site, stamps the blocks, fills the ground below, adds stairs and
 * item frames, and records the footprint. It then registers the shop, joins it to the town around
 * it, and spawns the elf tied to a new record.
 */
package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.EntranceStairs;
import com.soldelio.elves.structure.PlacementRules;
import com.soldelio.elves.structure.ProfessionShopGenerator;
import com.soldelio.elves.structure.ProfessionShops;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.ShopRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.Locale;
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
 * The profession shop deeds -- one class, one instance per profession,
 * mirroring {@link OfficeDeedItem}. Placing it stamps the shop and hires its elf.
 *
 * <p>The flow:
 * <ol>
 *   <li>refuse outside the allowed dimension (same as {@code OfficeDeedItem});</li>
 *   <li>stamp the {@link ProfessionShopGenerator} manifest at the targeted site;</li>
 *   <li>fill the gaps under the footprint so it can't float;</li>
 *   <li>spawn the composed {@code ItemFrame}s;</li>
 *   <li>record the footprint, register a {@link ShopRecord} and join the town
 *       containing the site;</li>
 *   <li>hire the profession's {@link HighElfBlacksmith}
 *       next to the job tile;</li>
 *   <li>consume one deed (creative-exempt).</li>
 * </ol>
 */
public class ProfessionShopDeedItem extends ElvenDeedItem {

    /**
     * Fixed per instance; it selects the shop spec and also becomes the hired elf's profession.
     */
    private final ElfProfession profession;

    public ProfessionShopDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip, ElfProfession profession) {
        super(properties, accent, tooltip);
        this.profession = profession;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client just reports success; every world and registry change happens on the server
        // pass.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (DimensionRules.refuse(context.getLevel(), context.getPlayer())) {
            return InteractionResult.FAIL;
        }
        ProfessionShops.Spec spec = ProfessionShops.byProfession(profession);
        // A profession with no spec fails here, before anything is built or the deed is used up.
        if (spec == null) return InteractionResult.FAIL;
        ServerLevel server = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();

        BlockPos clicked = context.getClickedPos();
        // Facing the opposite of the player's direction turns the entrance back toward the player;
        // with no player the site faces north.
        Direction front = player != null ? player.getDirection().getOpposite() : Direction.NORTH;

        // 11 is the footprint edge; the 10s below and the skirt loops assume this same size.
        SitePlacement site = SitePlacement.at(clicked, Direction.NORTH, front, 11);
        BlockPos origin = site.origin();

        TownRegistry registry = TownRegistry.get(server);
        // The far corner is origin plus 10 on each axis, so only its height, 10, reaches
        // entranceBounds.
        BlockPos boundsMax = origin.offset(10, 10, 10);
        BlockPos[] fp = site.entranceBounds(boundsMax.getY() - origin.getY());
        // Both refusals come before evict and placeAll, so a refused deed leaves the world
        // unchanged.
        if (PlacementClearance.refuse(registry, fp[0], fp[1], player)) {
            return InteractionResult.FAIL;
        }
        if (PlacementRules.refuseObstructed(server, origin, 11, 10, player)) {
            return InteractionResult.FAIL;
        }
        PlacementRules.evict(server, origin, 11, 10);
        ElvenBlacksmithGenerator.placeAll(server, origin, site.apply(ProfessionShopGenerator.generate(spec)));
        fillFoundationSkirt(server, site);
        EntranceStairs.build(server, site);
        // Frame facing is rotated by the site rotation, just like the stamped blocks.
        for (ElvenBlacksmithGenerator.FrameSpec fSpec : ProfessionShopGenerator.itemFrames(spec)) {
            ItemFrame frame = new ItemFrame(server, site.world(fSpec.pos()), site.rotation().rotate(fSpec.facing()));
            frame.setItem(new ItemStack(fSpec.item()), false);
            server.addFreshEntity(frame);
        }
        // The footprint key is the spec id followed by _shop, the same tag passed to joinTownOnly.
        registry.addFootprint(spec.id() + "_shop", fp[0], fp[1]);

        // Register the shop, then join the town containing it.
        UUID shopId = UUID.randomUUID();
        registry.putShop(new ShopRecord(shopId, origin, origin));
        // This may return null; the shop then stands alone and the elf gets no town id.
        TownRecord town = registry.joinTownOnly(origin, shopId, spec.id() + "_shop");

        // If the entity cannot be created, no elf record is written, but the shop stays built and
        // the deed is still used up.
        HighElfBlacksmith elf = ModEntities.HIGH_ELF_BLACKSMITH.create(server, EntitySpawnReason.MOB_SUMMONED);
        if (elf != null) {
            // The elf stands one block along local +x from the job tile, turned into world space.
            BlockPos stand = site.world(ProfessionShopGenerator.JOB.offset(1, 0, 0));
            ElfRecord record = new ElfRecord(UUID.randomUUID(), shopId, origin,
                    site.world(ProfessionShopGenerator.JOB), site.world(ProfessionShopGenerator.BED_HEAD),
                    ElfRole.TRADER, profession, ElfState.IDLE, 1, 0, null, stand);
            // The schedule template id is high_elf_ followed by the spec id.
            record.setScheduleTemplateId("high_elf_" + spec.id());
            if (town != null) record.setTownId(town.townId());
            // Mirrors the office order: the record goes into the registry first, then the elf is
            // bound to it and added to the level.
            registry.put(record);
            // The 0.5 offsets center the elf on its block.
            elf.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.0F, 0.0F);
            elf.bindToRecord(record, registry);
            server.addFreshEntity(elf);
        }

        if (player != null) {
            // Capitalizes only the first letter of the id, so abc becomes Abc.
            String name = spec.id().substring(0, 1).toUpperCase(Locale.ROOT) + spec.id().substring(1);
            player.sendSystemMessage(Component.literal("Elven " + name + "'s shop established.").withStyle(accent));
            // In creative (instabuild) the deed is not used up.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("{} shop placed at {} (town {}).", spec.id(), origin,
                town != null ? town.townId() : "standalone");
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Same as the Deed Office -- see its {@code fillFoundationSkirt}. */
    private static void fillFoundationSkirt(ServerLevel level, SitePlacement site) {
        BlockState quartz = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 11; z++) {
                BlockPos pad = site.world(new BlockPos(x, 0, z));
                BlockPos.MutableBlockPos p = pad.below().mutable();
                // The fill starts one block below the pad and goes down at most 12 blocks. It
                // stops at the first block that is neither air nor replaceable. Example: with the
                // pad at y 64, air at 63 to 61 and stone at 60, quartz fills 63, 62 and 61.
                for (int i = 0; i < 12; i++) {
                    BlockState existing = level.getBlockState(p);
                    if (!existing.isAir() && !existing.canBeReplaced()) break;
                    level.setBlock(p, quartz, Block.UPDATE_ALL);
                    p.move(Direction.DOWN);
                }
            }
        }
    }
}
