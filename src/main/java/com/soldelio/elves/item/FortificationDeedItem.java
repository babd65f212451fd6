package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfGuard;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.ElvenFortGenerator;
import com.soldelio.elves.structure.ElvenGuardTowerGenerator;
import com.soldelio.elves.structure.ElvenLargeGuardTowerGenerator;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The fortification deeds: the guard towers and, through {@link FortDeedItem}, the fort. They
 * need no town. Placing one runs the dimension gate, clearance and a clear site, stamps the
 * building, and garrisons it with guards bound to new ledger records whose home is the
 * building's rally point; the records carry no town (the guards join one near their seat when
 * they bind).
 */
public class FortificationDeedItem extends ElvenDeedItem {

    /** What a fortification deed raises: the generator, its anchors and its size. */
    public enum Kind {
        FORT("Elven Fort", "fort", 33, 15, ElvenFortGenerator::generate, ElvenFortGenerator::itemFrames,
                ElvenFortGenerator.RALLY, ElvenFortGenerator.WARRIOR_POSTS),
        GUARD_TOWER("Elven Guard Tower", "guard_tower", 9, 13, ElvenGuardTowerGenerator::generate, List::of,
                ElvenGuardTowerGenerator.RALLY, ElvenGuardTowerGenerator.GUARD_SPOTS),
        LARGE_GUARD_TOWER("Elven Large Guard Tower", "large_guard_tower", 13, 25,
                ElvenLargeGuardTowerGenerator::generate, List::of,
                ElvenLargeGuardTowerGenerator.RALLY, ElvenLargeGuardTowerGenerator.GUARD_SPOTS);

        private final String title;
        private final String label;
        private final int size;
        private final int topY;
        private final Supplier<List<BlockPlacement>> manifest;
        private final Supplier<List<ElvenBlacksmithGenerator.FrameSpec>> frames;
        private final BlockPos rally;
        /** One local tile per guard. */
        private final BlockPos[] posts;

        Kind(String title, String label, int size, int topY, Supplier<List<BlockPlacement>> manifest,
                Supplier<List<ElvenBlacksmithGenerator.FrameSpec>> frames, BlockPos rally, BlockPos[] posts) {
            this.title = title;
            this.label = label;
            this.size = size;
            this.topY = topY;
            this.manifest = manifest;
            this.frames = frames;
            this.rally = rally;
            this.posts = posts;
        }
    }

    private static final String DAY_SHIFT = "high_elf_guard_day";

    private final Kind kind;

    public FortificationDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip, Kind kind) {
        super(properties, accent, tooltip);
        this.kind = kind;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        SitePlacement site = raise(context, kind.size, kind.topY, kind.manifest.get(), kind.frames.get(), kind.label);
        if (site == null) return InteractionResult.FAIL;
        ServerLevel server = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();
        BlockPos origin = site.origin();
        TownRegistry registry = TownRegistry.get(server);

        List<UUID> squad = balancedGuardIds(kind.posts.length);
        BlockPos rally = site.world(kind.rally);
        for (int i = 0; i < squad.size(); i++) {
            ElfRecord record = new ElfRecord(squad.get(i), null, rally, null, null,
                    ElfRole.SMITH, ElfProfession.GUARD, ElfState.IDLE, 1, 0, null, site.world(kind.posts[i]));
            // Binding gives the record its shift template, derived from the id.
            settle(server, registry, ModEntities.HIGH_ELF_GUARD, record);
        }

        if (player != null) {
            player.sendSystemMessage(Component.literal(kind.title + " raised -- its " + squad.size()
                    + " guards take up their posts.").withStyle(accent));
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("{} placed at {} with {} guards (townless fortification).", kind.title, origin,
                squad.size());
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * {@code n} fresh guard ids split between the shifts by {@link HighElfGuard#shiftTemplateFor}:
     * the first half (rounded up) on the day shift, the rest on the night shift.
     */
    private static List<UUID> balancedGuardIds(int n) {
        List<UUID> days = new ArrayList<>();
        List<UUID> nights = new ArrayList<>();
        while (days.size() < (n + 1) / 2 || nights.size() < n / 2) {
            UUID id = UUID.randomUUID();
            if (DAY_SHIFT.equals(HighElfGuard.shiftTemplateFor(id))) {
                if (days.size() < (n + 1) / 2) days.add(id);
            } else if (nights.size() < n / 2) {
                nights.add(id);
            }
        }
        days.addAll(nights);
        return days;
    }
}
