package com.soldelio.elves.town.schedule;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;

import java.util.Locale;

import net.minecraft.core.BlockPos;

/**
 * Where a schedule block takes place: one of the elf's own anchors, or a named anchor of its town
 * ({@code poi}, e.g. "well"). Stored as text: {@code job_site}, {@code home}, {@code bed} or
 * {@code poi:<name>}.
 */
public record AnchorRef(Kind kind, String poi) {

    /** The elf's job site. */
    public static final AnchorRef JOB_SITE = new AnchorRef(Kind.JOB_SITE, null);
    /** The elf's home (a guard's rally point). */
    public static final AnchorRef HOME = new AnchorRef(Kind.HOME, null);
    /** The elf's bed. */
    public static final AnchorRef BED = new AnchorRef(Kind.BED, null);

    /** Persists an anchor reference as its text form. */
    public static final Codec<AnchorRef> CODEC = Codec.STRING.comapFlatMap(AnchorRef::parse, AnchorRef::asString);

    /** The kinds of anchor. */
    public enum Kind { JOB_SITE, HOME, BED, NAMED_POI }

    /** A named anchor of the elf's town. */
    public static AnchorRef named(String poi) {
        return new AnchorRef(Kind.NAMED_POI, poi);
    }

    /** The world position for {@code record} in {@code town} (nullable); null when unset. */
    public BlockPos resolve(ElfRecord record, TownRecord town) {
        return switch (kind) {
            case JOB_SITE -> record.jobSite();
            case HOME -> record.homeAnchor();
            case BED -> record.bedAnchor();
            case NAMED_POI -> town == null ? null : town.anchor(poi);
        };
    }

    private String asString() {
        return kind == Kind.NAMED_POI ? "poi:" + poi : kind.name().toLowerCase(Locale.ROOT);
    }

    private static DataResult<AnchorRef> parse(String text) {
        if (text.startsWith("poi:")) return DataResult.success(named(text.substring(4)));
        for (AnchorRef own : new AnchorRef[]{JOB_SITE, HOME, BED}) {
            if (own.asString().equals(text)) return DataResult.success(own);
        }
        return DataResult.error(() -> "Unknown anchor: " + text);
    }
}
