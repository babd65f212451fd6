package com.soldelio.elves.town.schedule;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * A test a schedule variant or reactive rule is guarded by. Ambient conditions read only the
 * clock, the weather and the town ledger, so they hold for an unloaded record too; local ones read
 * the live entity and are skipped in an ambient context.
 *
 * <p>Stored as text: {@code weather:RAIN}, {@code anchor_present:well}, {@code player_within:6.0}.
 */
public sealed interface Condition {

    /** Persists a condition as its text form. */
    Codec<Condition> CODEC = Codec.STRING.comapFlatMap(Condition::parse, Condition::asString);

    /** True when the condition needs no live entity. */
    boolean ambient();

    /** Whether the condition holds in {@code ctx}. */
    boolean evaluate(EvalContext ctx);

    /** The stored text form. */
    String asString();

    /** Holds while the weather is at least this wet: rain also holds in a thunderstorm. */
    record Weather(WeatherKind kind) implements Condition {
        @Override public boolean ambient() { return true; }
        @Override public boolean evaluate(EvalContext ctx) { return ctx.weather().compareTo(kind) >= 0; }
        @Override public String asString() { return "weather:" + kind.name(); }
    }

    /** Holds while the elf's town has this anchor within its radius ({@link TownDay#amenity}). */
    record AnchorPresent(String anchor) implements Condition {
        @Override public boolean ambient() { return true; }
        @Override public boolean evaluate(EvalContext ctx) { return TownDay.amenity(ctx.town(), anchor) != null; }
        @Override public String asString() { return "anchor_present:" + anchor; }
    }

    /** Holds while a player is within {@code radius} blocks of the live elf. */
    record PlayerWithin(double radius) implements Condition {
        @Override public boolean ambient() { return false; }
        @Override public boolean evaluate(EvalContext ctx) {
            return ctx.isLoaded() && ctx.elf().level().getNearestPlayer(ctx.elf(), radius) != null;
        }
        @Override public String asString() { return "player_within:" + radius; }
    }

    private static DataResult<Condition> parse(String text) {
        int colon = text.indexOf(':');
        String kind = colon < 0 ? text : text.substring(0, colon);
        String arg = colon < 0 ? "" : text.substring(colon + 1);
        try {
            switch (kind) {
                case "weather": return DataResult.success(new Weather(WeatherKind.valueOf(arg)));
                case "anchor_present": return DataResult.success(new AnchorPresent(arg));
                case "player_within": return DataResult.success(new PlayerWithin(Double.parseDouble(arg)));
                default: return DataResult.error(() -> "Unknown condition: " + text);
            }
        } catch (IllegalArgumentException e) {
            // valueOf and parseDouble both throw this (NumberFormatException is one).
            return DataResult.error(() -> "Bad condition: " + text);
        }
    }
}
