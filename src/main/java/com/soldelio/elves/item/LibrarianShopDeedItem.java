package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.EntranceStairs;
import com.soldelio.elves.structure.LibrarianStudyGenerator;
import com.soldelio.elves.structure.PlacementRules;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.ShopRecord;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The Librarian's Study deed: the {@link ProfessionShopDeedItem} flow for the librarian, whose
 * study ({@link LibrarianStudyGenerator}) is built around a lectern. The study joins the town
 * containing it as a {@code librarian_shop} when there is one, and stays standalone otherwise.
 */
public class LibrarianShopDeedItem extends ElvenDeedItem {

    private static final int SIZE = 11;
    private static final int TOP_Y = 10;

    public LibrarianShopDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (DimensionRules.refuse(context.getLevel(), context.getPlayer())) {
            return InteractionResult.FAIL;
        }
        ServerLevel server = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();
        Direction front = player != null ? player.getDirection().getOpposite() : Direction.NORTH;
        SitePlacement site = SitePlacement.at(context.getClickedPos(), Direction.NORTH, front, SIZE);
        BlockPos origin = site.origin();

        TownRegistry registry = TownRegistry.get(server);
        BlockPos[] fp = site.entranceBounds(TOP_Y);
        if (PlacementClearance.refuse(registry, fp[0], fp[1], player)) {
            return InteractionResult.FAIL;
        }
        if (PlacementRules.refuseObstructed(server, origin, SIZE, TOP_Y, player)) {
            return InteractionResult.FAIL;
        }
        // All refusals come first. Eviction and stamping only happen once placement is certain.
        PlacementRules.evict(server, origin, SIZE, TOP_Y);
        ElvenBlacksmithGenerator.placeAll(server, origin, site.apply(LibrarianStudyGenerator.generate()));
        fillFoundation(server, site);
        EntranceStairs.build(server, site);
        hangFrames(server, site, LibrarianStudyGenerator.itemFrames());
        registry.addFootprint("librarian_shop", fp[0], fp[1]);

        UUID shopId = UUID.randomUUID();
        registry.putShop(new ShopRecord(shopId, origin, origin));
        TownRecord town = registry.joinTownOnly(origin, shopId, "librarian_shop");

        HighElfBlacksmith elf = ModEntities.HIGH_ELF_BLACKSMITH.create(server, EntitySpawnReason.MOB_SUMMONED);
        if (elf != null) {
            // The librarian stands one block along local +X from the lectern, as shop elves do.
            BlockPos stand = site.world(LibrarianStudyGenerator.LECTERN.offset(1, 0, 0));
            ElfRecord record = new ElfRecord(UUID.randomUUID(), shopId, origin,
                    site.world(LibrarianStudyGenerator.LECTERN), site.world(LibrarianStudyGenerator.BED_HEAD),
                    ElfRole.TRADER, ElfProfession.LIBRARIAN, ElfState.IDLE, 1, 0, null, stand);
            record.setScheduleTemplateId("high_elf_librarian");
            if (town != null) record.setTownId(town.townId());
            registry.put(record);
            elf.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.0F, 0.0F);
            elf.bindToRecord(record, registry);
            server.addFreshEntity(elf);
        }

        if (player != null) {
            player.sendSystemMessage(Component.literal("Elven Librarian's Study established.").withStyle(accent));
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("Librarian's Study placed at {} (town {}).", origin,
                town != null ? town.townId() : "standalone");
        return InteractionResult.SUCCESS_SERVER;
    }
}
