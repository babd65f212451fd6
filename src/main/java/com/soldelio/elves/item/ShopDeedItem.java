package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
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
 * The General Smithy deed. Placing it stamps the {@link ElvenBlacksmithGenerator} smithy and
 * hires its three smiths -- weaponsmith, toolsmith and armorer -- each bound to his own forge
 * and bed.
 *
 * <p>The flow mirrors {@link ProfessionShopDeedItem}: the dimension gate, clearance and a clear
 * site, then stamp, skirt, entrance, frames and footprint; the shop joins the town containing
 * it as a {@code smith_shop} when there is one, and stays standalone otherwise.
 */
public class ShopDeedItem extends ElvenDeedItem {

    private static final int SIZE = 15;
    private static final int TOP_Y = 19;

    public ShopDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        SitePlacement site = raise(context, SIZE, TOP_Y, ElvenBlacksmithGenerator.generate(),
                ElvenBlacksmithGenerator.itemFrames(), "general_smithy");
        if (site == null) return InteractionResult.FAIL;
        ServerLevel server = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();
        BlockPos origin = site.origin();
        TownRegistry registry = TownRegistry.get(server);

        UUID shopId = UUID.randomUUID();
        registry.putShop(new ShopRecord(shopId, origin, site.world(ElvenBlacksmithGenerator.BILL_CONTAINER)));
        TownRecord town = registry.joinTownOnly(origin, shopId, "smith_shop");
        hire(server, registry, site, shopId, town, ElvenBlacksmithGenerator.SMITH_A,
                ElvenBlacksmithGenerator.BED_A, ElfProfession.WEAPONSMITH);
        hire(server, registry, site, shopId, town, ElvenBlacksmithGenerator.SMITH_B,
                ElvenBlacksmithGenerator.BED_B, ElfProfession.TOOLSMITH);
        hire(server, registry, site, shopId, town, ElvenBlacksmithGenerator.SMITH_C,
                ElvenBlacksmithGenerator.BED_C, ElfProfession.ARMORER);

        if (player != null) {
            player.sendSystemMessage(Component.literal(
                    "Elven General Smithy established -- its three smiths take up their forges.").withStyle(accent));
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("General Smithy placed at {} (town {}).", origin,
                town != null ? town.townId() : "standalone");
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Hires one smith bound to a new ledger record: his job is the forge, his stand the tile in
     * front of it (toward the door), his bed the given head tile.
     */
    private static void hire(ServerLevel server, TownRegistry registry, SitePlacement site, UUID shopId,
            TownRecord town, BlockPos forge, BlockPos bed, ElfProfession profession) {
        BlockPos stand = site.world(forge.offset(0, 0, -1));
        ElfRecord record = new ElfRecord(UUID.randomUUID(), shopId, site.origin(),
                site.world(forge), site.world(bed),
                ElfRole.SMITH, profession, ElfState.IDLE, 1, 0, null, stand);
        record.setScheduleTemplateId("high_elf_smith");
        if (town != null) record.setTownId(town.townId());
        settle(server, registry, ModEntities.HIGH_ELF_BLACKSMITH, record);
    }
}
