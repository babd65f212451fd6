/*
 * Raises the study through the shared deed steps, then writes the ledger: a shop record whose two
 * positions are both the site origin, a town link when one contains the origin, and a single
 * librarian record that settle turns into a live elf. Each ledger write runs only after raise has
 * stamped the building, and the librarian's record is complete before settle stores it.
 */
package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.structure.LibrarianStudyGenerator;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.ShopRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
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
        // The client reports success at once; the building and every ledger change happen on the
        // server only.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        SitePlacement site = raise(context, SIZE, TOP_Y, LibrarianStudyGenerator.generate(),
                LibrarianStudyGenerator.itemFrames(), "librarian_shop");
        // Null means raise refused the site before evicting or stamping anything, so the deed is
        // kept.
        if (site == null) return InteractionResult.FAIL;
        ServerLevel server = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();
        BlockPos origin = site.origin();
        TownRegistry registry = TownRegistry.get(server);

        UUID shopId = UUID.randomUUID();
        // The shop goes into the registry before joinTownOnly, which is handed its id.
        registry.putShop(new ShopRecord(shopId, origin, origin));
        // Town is null when joinTownOnly returns no town, and the study then stays standalone.
        TownRecord town = registry.joinTownOnly(origin, shopId, "librarian_shop");

        // The librarian stands one block along local +X from the lectern, as shop elves do.
        BlockPos stand = site.world(LibrarianStudyGenerator.LECTERN.offset(1, 0, 0));
        // The lectern is the job site and the bed head the bed; site.world turns both local tiles
        // with the site.
        ElfRecord record = new ElfRecord(UUID.randomUUID(), shopId, origin,
                site.world(LibrarianStudyGenerator.LECTERN), site.world(LibrarianStudyGenerator.BED_HEAD),
                ElfRole.TRADER, ElfProfession.LIBRARIAN, ElfState.IDLE, 1, 0, null, stand);
        record.setScheduleTemplateId("high_elf_librarian");
        // The schedule and the town id are set first because settle stores the record and binds
        // the elf to it.
        if (town != null) record.setTownId(town.townId());
        settle(server, registry, ModEntities.HIGH_ELF_BLACKSMITH, record);

        if (player != null) {
            player.sendSystemMessage(Component.literal("Elven Librarian's Study established.").withStyle(accent));
            // A creative player keeps the deed.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("Librarian's Study placed at {} (town {}).", origin,
                town != null ? town.townId() : "standalone");
        return InteractionResult.SUCCESS_SERVER;
    }
}
