package com.soldelio.elves.town;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * One elf's ledger row in {@link TownRegistry}: who it is, where it lives and works, its trade
 * standing and town. The row outlives its entity; the entity binds to it while loaded.
 */
public final class ElfRecord {

    private final UUID elfId;
    private final UUID shopId;
    private BlockPos homeAnchor;
    private BlockPos jobSite;
    private BlockPos bedAnchor;
    private final ElfRole role;
    private ElfProfession profession;
    private ElfState currentState;
    private int merchantLevel;
    private int merchantXp;
    private MerchantOffers offers;
    private BlockPos lastKnownPos;
    /** Null for a townless elf. */
    private UUID townId;
    /** Null falls back to the default template. */
    private String scheduleTemplateId;
    /** The elf is distressed while the day clock is below this. */
    private long distressedUntil;
    /** The live entity bound to this row; never saved. */
    private HighElfBlacksmith boundEntity;

    /** A new row; the town, template and distress start unset. */
    public ElfRecord(UUID elfId, UUID shopId, BlockPos homeAnchor, BlockPos jobSite, BlockPos bedAnchor,
                     ElfRole role, ElfProfession profession, ElfState currentState,
                     int merchantLevel, int merchantXp, MerchantOffers offers, BlockPos lastKnownPos) {
        this.elfId = elfId;
        this.shopId = shopId;
        this.homeAnchor = homeAnchor;
        this.jobSite = jobSite;
        this.bedAnchor = bedAnchor;
        this.role = role;
        this.profession = profession;
        this.currentState = currentState;
        this.merchantLevel = merchantLevel;
        this.merchantXp = merchantXp;
        this.offers = offers;
        this.lastKnownPos = lastKnownPos;
    }

    public UUID elfId() { return elfId; }
    /** The shop this elf was hired for; null for offices and eggs. */
    public UUID shopId() { return shopId; }
    public ElfRole role() { return role; }

    public BlockPos homeAnchor() { return homeAnchor; }
    public BlockPos jobSite() { return jobSite; }
    public void setJobSite(BlockPos jobSite) { this.jobSite = jobSite; }
    public BlockPos bedAnchor() { return bedAnchor; }
    public void setBedAnchor(BlockPos bedAnchor) { this.bedAnchor = bedAnchor; }

    public ElfProfession profession() { return profession; }
    public void setProfession(ElfProfession profession) { this.profession = profession; }

    public ElfState currentState() { return currentState; }
    public void setCurrentState(ElfState currentState) { this.currentState = currentState; }

    public int merchantLevel() { return merchantLevel; }
    public void setMerchantLevel(int merchantLevel) { this.merchantLevel = merchantLevel; }
    public int merchantXp() { return merchantXp; }
    public void setMerchantXp(int merchantXp) { this.merchantXp = merchantXp; }

    /** The elf's trades; null until it first trades. */
    public MerchantOffers offers() { return offers; }
    public void setOffers(MerchantOffers offers) { this.offers = offers; }

    /** Where the elf was last seen or planned while its entity was not driving it. */
    public BlockPos lastKnownPos() { return lastKnownPos; }
    public void setLastKnownPos(BlockPos lastKnownPos) { this.lastKnownPos = lastKnownPos; }

    public UUID townId() { return townId; }
    public void setTownId(UUID townId) { this.townId = townId; }

    public String scheduleTemplateId() { return scheduleTemplateId; }
    public void setScheduleTemplateId(String scheduleTemplateId) { this.scheduleTemplateId = scheduleTemplateId; }

    /** Distressed until the day clock reaches {@code clock}. */
    public void setDistressedUntil(long clock) { this.distressedUntil = clock; }
    /** Whether the elf is distressed at this day clock. */
    public boolean isDistressed(long clock) { return clock < distressedUntil; }

    /** A stable per-elf offset that spreads the scheduler's work over ticks; may be negative. */
    public int staggerKey() { return elfId.hashCode(); }

    /** The loaded entity bound to this row, or null. */
    public HighElfBlacksmith boundEntity() { return boundEntity; }
    /** Bind (or, with null, unbind) the live entity. */
    public void setBoundEntity(HighElfBlacksmith boundEntity) { this.boundEntity = boundEntity; }

    /** Enum constants by name; an unknown name fails the decode instead of throwing. */
    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(name -> {
            for (E e : type.getEnumConstants()) {
                if (e.name().equals(name)) return DataResult.success(e);
            }
            return DataResult.error(() -> "Unknown " + type.getSimpleName() + ": " + name);
        }, Enum::name);
    }

    /** The constructor's fields: id and profession are required, the rest optional. */
    private static final MapCodec<ElfRecord> ROW_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(r -> r.elfId),
            UUIDUtil.CODEC.optionalFieldOf("shop").forGetter(r -> Optional.ofNullable(r.shopId)),
            BlockPos.CODEC.optionalFieldOf("home").forGetter(r -> Optional.ofNullable(r.homeAnchor)),
            BlockPos.CODEC.optionalFieldOf("job").forGetter(r -> Optional.ofNullable(r.jobSite)),
            BlockPos.CODEC.optionalFieldOf("bed").forGetter(r -> Optional.ofNullable(r.bedAnchor)),
            enumCodec(ElfRole.class).optionalFieldOf("role", ElfRole.TRADER).forGetter(r -> r.role),
            enumCodec(ElfProfession.class).fieldOf("profession").forGetter(r -> r.profession),
            enumCodec(ElfState.class).optionalFieldOf("state", ElfState.IDLE).forGetter(r -> r.currentState),
            Codec.INT.optionalFieldOf("merchant_level", 1).forGetter(r -> r.merchantLevel),
            Codec.INT.optionalFieldOf("merchant_xp", 0).forGetter(r -> r.merchantXp),
            MerchantOffers.CODEC.optionalFieldOf("offers").forGetter(r -> Optional.ofNullable(r.offers)),
            BlockPos.CODEC.optionalFieldOf("last_pos").forGetter(r -> Optional.ofNullable(r.lastKnownPos))
    ).apply(i, (id, shop, home, job, bed, role, profession, state, level, xp, offers, last) -> new ElfRecord(
            id, shop.orElse(null), home.orElse(null), job.orElse(null), bed.orElse(null),
            role, profession, state, level, xp, offers.orElse(null), last.orElse(null))));

    /** The row plus the fields set after construction, all in one map. The bound entity is not saved. */
    public static final Codec<ElfRecord> CODEC = RecordCodecBuilder.create(i -> i.group(
            ROW_CODEC.forGetter(r -> r),
            UUIDUtil.CODEC.optionalFieldOf("town").forGetter(r -> Optional.ofNullable(r.townId)),
            Codec.STRING.optionalFieldOf("template").forGetter(r -> Optional.ofNullable(r.scheduleTemplateId)),
            Codec.LONG.optionalFieldOf("distressed_until", 0L).forGetter(r -> r.distressedUntil)
    ).apply(i, (r, town, template, distressed) -> {
        r.townId = town.orElse(null);
        r.scheduleTemplateId = template.orElse(null);
        r.distressedUntil = distressed;
        return r;
    }));
}
