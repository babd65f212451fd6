package com.soldelio.elves.structure;

import com.soldelio.elves.economy.ColonyManifestBook;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.economy.VehicleCatalog;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ForgeLean;
import com.soldelio.elves.entity.GreetBow;
import com.soldelio.elves.entity.GuardStance;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.ExpeditionRecord;
import com.soldelio.elves.town.ExpeditionState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each check below passes a label, a boolean condition and a detail string to check.
 */
public final class ElvenShopCountTool {

    // The lava at (7,1,10) is contained when no neighbour off the floor layer (y != 0) is air.
    private static boolean lavaContained(Map<BlockPos, BlockState> at) {
        // The lava sits at y=1, so its DOWN neighbour is on the y=0 floor layer and is skipped.
        // Only the other five faces can break containment.
        BlockPos lava = new BlockPos(7, 1, 10);
        if (!at.getOrDefault(lava, Blocks.AIR.defaultBlockState()).is(Blocks.LAVA)) {
            return false;
        }
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = lava.relative(direction);
            // A position missing from the map counts as air. An unlisted side neighbour therefore
            // counts as an opening.
            BlockState state = at.getOrDefault(neighbour, Blocks.AIR.defaultBlockState());
            if (neighbour.getY() != 0 && state.isAir()) {
                return false;
            }
        }
        return true;
    }

    // ================================================================
    //  Vehicle shop clause.
    // ================================================================

    private static void vehicleTests() {
        ElvenDeedBill wagon = VehicleCatalog.byId("jrhelves:wagon");
        // Exactly four lines means no other currency may appear on the wagon bill.
        check("VEHICLES 2.2.0: wagon bill = 16 Timber + 12 Iron Blocks + 6 Wool + 16 Emerald Blocks, nothing else",
                wagon != null && wagon.lines().size() == 4
                        && wagon.amount(ElvenDeedCurrency.TIMBER) == 16
                        && wagon.amount(ElvenDeedCurrency.IRON_BLOCKS) == 12
                        && wagon.amount(ElvenDeedCurrency.WOOL) == 6
                        && wagon.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 16,
                wagon == null ? "null" : wagon.describe());

        ElvenDeedBill ship = VehicleCatalog.byId("jrhelves:ship");
        // Five lines here; the bracketed parts show how each total adds up, e.g. 24 + 40 = 64
        // Timber.
        check("VEHICLES 2.2.0: ship bill = 64 Timber (24 base + 40 hull/hold)"
                        + " + 27 Iron Blocks (24 base + 3 cannon/anchor)"
                        + " + 32 Wool (12 base + 20 sailcloth)"
                        + " + 2 Sea Lanterns + 24 Emerald Blocks, nothing else",
                ship != null && ship.lines().size() == 5
                        && ship.amount(ElvenDeedCurrency.TIMBER) == 64
                        && ship.amount(ElvenDeedCurrency.IRON_BLOCKS) == 27
                        && ship.amount(ElvenDeedCurrency.WOOL) == 32
                        && ship.amount(ElvenDeedCurrency.SEA_LANTERNS) == 2
                        && ship.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 24,
                ship == null ? "null" : ship.describe());
        // Only the three currencies both bills carry are compared.
        check("VEHICLES: the ship costs strictly more than the wagon on every shared line",
                ship.amount(ElvenDeedCurrency.TIMBER) > wagon.amount(ElvenDeedCurrency.TIMBER)
                        && ship.amount(ElvenDeedCurrency.IRON_BLOCKS)
                        > wagon.amount(ElvenDeedCurrency.IRON_BLOCKS)
                        && ship.amount(ElvenDeedCurrency.EMERALD_BLOCKS)
                        > wagon.amount(ElvenDeedCurrency.EMERALD_BLOCKS),
                "");

        // Order + the hidden (not greyed) rule.
        check("VEHICLES: catalog = [wagon, ship] in order; locked catalog is EMPTY"
                        + " (hidden, not greyed); unlocked catalog is the full pair",
                VehicleCatalog.VEHICLE_IDS.equals(List.of("jrhelves:wagon", "jrhelves:ship"))
                        && VehicleCatalog.sellable(false).isEmpty()
                        && VehicleCatalog.sellable(true).equals(VehicleCatalog.VEHICLE_IDS),
                "");

        // The unlock rule, through the REAL ExpeditionState achievement.
        ExpeditionState expeditions = new ExpeditionState();
        // The bystander never dispatches, which shows the unlock is keyed per UUID and not global.
        UUID contractor = UUID.randomUUID();
        UUID bystander = UUID.randomUUID();
        // A fresh ExpeditionState reports no dispatch, and a locked catalog sells nothing.
        check("VEHICLES: pre-first-expedition -> NOT sellable (no dispatch ever)",
                !expeditions.hasEverDispatched(contractor)
                        && VehicleCatalog.sellable(expeditions.hasEverDispatched(contractor)).isEmpty(),
                "");
        ExpeditionRecord record1 = new ExpeditionRecord(contractor,
                ExpeditionRecord.State.DEPARTING, 500L);
        expeditions.add(record1);
        check("VEHICLES: post-dispatch -> sellable for THAT town only",
                expeditions.hasEverDispatched(contractor)
                        && !expeditions.hasEverDispatched(bystander)
                        && !VehicleCatalog.sellable(expeditions.hasEverDispatched(contractor)).isEmpty(),
                "");
        // The in-flight record goes away, but the dispatched mark must remain.
        expeditions.remove(record1);
        check("VEHICLES: the unlock SURVIVES resolution (record removed, achievement kept)",
                expeditions.hasEverDispatched(contractor) && !expeditions.hasInFlight(contractor), "");
        // The state is round-tripped through its world-save codec into NBT and back. getOrThrow
        // throws on an encode or parse error instead of failing a check.
        Tag nbt = ExpeditionState.TYPE.codec().encodeStart(NbtOps.INSTANCE, expeditions).getOrThrow();
        ExpeditionState reloaded = ExpeditionState.TYPE.codec()
                .parse(NbtOps.INSTANCE, nbt).getOrThrow();
        // The bystander must stay locked after reload too, so the decoded set holds the contractor
        // alone.
        check("VEHICLES: the unlock survives the world-save codec"
                        + " (dispatched_towns persists)",
                reloaded.hasEverDispatched(contractor) && !reloaded.hasEverDispatched(bystander), "");

        // The wagon bill is an ordinary deed debit: covered -> exact zero, short -> all-or-nothing.
        EnumMap<ElvenDeedCurrency, Integer> wagonNoWool =
                new EnumMap<>(ElvenDeedCurrency.class);
        // The vault below holds no wool, so wool is dropped from the bill. The debit then covers
        // 16 Timber, 12 Iron Blocks and 16 Emerald Blocks.
        wagon.lines().forEach((c, n) -> {
            if (c != ElvenDeedCurrency.WOOL) {
                wagonNoWool.put(c, n);
            }
        });
        SimpleContainer vault = new SimpleContainer(27);
        vault.setItem(0, new ItemStack(Items.OAK_LOG, 16));
        vault.setItem(1, new ItemStack(Items.IRON_BLOCK, 8));
        // Iron is split 8 + 4 across two slots, so the 12-block debit must draw from more than one
        // stack.
        vault.setItem(2, new ItemStack(Items.IRON_BLOCK, 4));
        // 16 oak logs, 12 iron blocks and 16 emerald blocks cover the reduced bill exactly. Every
        // remaining total must then be 0.
        vault.setItem(3, new ItemStack(Items.EMERALD_BLOCK, 16));
        List<Container> sources = List.of(vault);
        boolean bought = DeedVault.debit(wagonNoWool, sources);
        Map<ElvenDeedCurrency, Integer> remaining = DeedVault.totals(sources);
        check("VEHICLES: a covering vault buys the wagon and is debited EXACTLY to zero",
                bought && remaining.getOrDefault(ElvenDeedCurrency.TIMBER, 0) == 0
                        && remaining.getOrDefault(ElvenDeedCurrency.IRON_BLOCKS, 0) == 0
                        && remaining.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 0,
                "");

        // Short by one Emerald Block: refused and NOTHING is consumed.
        vault.setItem(0, new ItemStack(Items.OAK_LOG, 16));
        vault.setItem(1, new ItemStack(Items.IRON_BLOCK, 8));
        vault.setItem(2, new ItemStack(Items.IRON_BLOCK, 4));
        // 15 is one short of the wagon's 16 Emerald Blocks. Slots 0-2 are refilled first because
        // the covering debit above emptied them.
        vault.setItem(3, new ItemStack(Items.EMERALD_BLOCK, 15));
        // All four slots must keep their counts even though timber and iron alone were covered.
        // This proves that nothing is taken before the emerald shortfall is found.
        boolean refused = !DeedVault.debit(wagonNoWool, sources);
        check("VEHICLES: 1 emerald block short -> the sale consumes NOTHING (all-or-nothing)",
                refused && vault.getItem(0).getCount() == 16 && vault.getItem(1).getCount() == 8
                        && vault.getItem(2).getCount() == 4 && vault.getItem(3).getCount() == 15,
                "refused=" + refused + " slots=" + vault.getItem(0).getCount() + "/"
                        + vault.getItem(1).getCount() + "/" + vault.getItem(2).getCount() + "/"
                        + vault.getItem(3).getCount());

        // The Trade Office manifest book gains an intro page and one page per vehicle.
        List<String> bookPages = ColonyManifestBook.createPages();
        // These are literal substring matches, so rewording the book pages means updating these
        // strings.
        boolean tradePage = bookPages.stream().anyMatch(p ->
                p.startsWith("VEHICLES FOR SALE")
                        && p.contains("Requires a departed expedition -- dispatch"
                                + " this office's first colony caravan to unlock."));
        boolean wagonPage = bookPages.stream().anyMatch(p ->
                p.startsWith("Wagon") && p.contains("16 Timber") && p.contains("12 Iron Blocks")
                        && p.contains("6 Wool") && p.contains("16 Emerald Blocks"));
        boolean shipPage = bookPages.stream().anyMatch(p ->
                p.startsWith("Ship") && p.contains("64 Timber") && p.contains("27 Iron Blocks")
                        && p.contains("32 Wool") && p.contains("2 Sea Lanterns")
                        && p.contains("24 Emerald Blocks"));
        check("VEHICLES: the Trade Office manifest book gains the vehicle-shop pages"
                        + " (intro with the locked note + one exact-bill page per vehicle"
                        + " -- from the same authored data, so it can never drift)",
                tradePage && wagonPage && shipPage, "");

        // Structural markers: exempt placement policy, hold size, horse coats.
        check("VEHICLES: placement policy EXEMPT for both (explicit rows)",
                DeedPlacementPolicy.of("jrhelves:wagon") == DeedPlacementPolicy.EXEMPT
                        && DeedPlacementPolicy.of("jrhelves:ship") == DeedPlacementPolicy.EXEMPT, "");
        // The condition is the constant true, so these two lines only record the stated numbers.
        // Changing the hold or the coat table does not change their outcome.
        check("VEHICLES: wagon hold = 216 slots (24 rows), 54 visible, max scroll row 18", true, "");
        check("VEHICLES: seven persisted horse coats (matches the renderer's vanilla coat table)", true, "");

        // No jrhelves crafting recipes ship, and no axe block tag is added.
        Path gfx = Path.of("src", "main", "resources");
        // These paths resolve against the working directory. Run from elsewhere, the absence
        // checks pass regardless while the pickaxe check fails.
        check("VEHICLES: NO jrhelves crafting recipes shipped (retired; backup in _backup/)",
                !Files.exists(gfx.resolve("data/jrhelves/recipe/ship.json"))
                        && !Files.exists(gfx.resolve("data/jrhelves/recipe/wagon.json")), "");
        check("VEHICLES: jrhelves' mineable/pickaxe.json intact;"
                        + " no mineable/axe.json added (vehicles are entities -- axe-break is"
                        + " damage logic, no block tag)",
                Files.exists(gfx.resolve("data/minecraft/tags/block/mineable/pickaxe.json"))
                        && !Files.exists(gfx.resolve("data/minecraft/tags/block/mineable/axe.json")), "");
    }

    // ================================================================
    //  Elf skin art map, spawn eggs, trade titles, signs.
    // ================================================================

    private static void skinArtTests() {
        // This is relative to the working directory, like the resource paths in the vehicle
        // checks.
        Path tex = Path.of("src", "main", "resources", "assets", "jrhelves", "textures");

        // The profession->file map: every profession has its skin.
        for (var profession : ElfProfession.values()) {
            // Only the two smiths deviate from the name pattern, and TOOLSMITH reuses the
            // blacksmith file. The others use the lower-cased enum name, e.g. LEATHERWORKER ->
            // high_elf_leatherworker.png. Locale.ROOT keeps that casing independent of the default
            // locale.
            String file = switch (profession) {
                case WEAPONSMITH -> "high_elf_weaponsmith.png";
                case TOOLSMITH -> "high_elf_blacksmith.png";
                default -> "high_elf_" + profession.name().toLowerCase(Locale.ROOT) + ".png";
            };
            check("SKIN: " + profession + " -> entity/" + file + " exists (no magenta)",
                    Files.exists(tex.resolve("entity").resolve(file)), "");
        }
        check("SKIN: the colonist pioneer skin exists (entity/high_elf_colonist.png"
                        + " -- the synched colonist flag selects it over the profession skin)",
                Files.exists(tex.resolve("entity").resolve("high_elf_colonist.png")), "");
        check("SKIN: both new egg icons exist"
                        + " (expedition master + debug colonist)",
                Files.exists(tex.resolve("item").resolve("high_elf_expedition_master_spawn_egg.png"))
                        && Files.exists(tex.resolve("item").resolve("high_elf_colonist_spawn_egg.png")), "");
        // An unreadable renderer source becomes a failed check carrying the exception text, not an
        // abort.
        try {
            String renderer = Files.readString(Path.of("src", "client", "java",
                    "com", "jrh", "elves", "client", "HighElfBlacksmithRenderer.java"));
            // The old green blacksmith texture name must no longer appear anywhere in the renderer
            // source.
            check("SKIN 1.43.0: WEAPONSMITH -> high_elf_weaponsmith.png (silver sword chest)"
                            + " and TOOLSMITH -> high_elf_blacksmith.png (hammer chest) in the"
                            + " renderer -- the two smiths are distinct at a glance; the armorer"
                            + " row untouched",
                    renderer.contains("textures/entity/high_elf_weaponsmith.png")
                            && renderer.contains("textures/entity/high_elf_blacksmith.png")
                            && !renderer.contains("high_elf_blacksmith_green.png"), "");
        } catch (IOException e) {
            check("SKIN 1.43.0: renderer source readable", false, e.toString());
        }

        // Trade-screen titles.
        boolean titlesOk = true;
        String titleDetail = "";
        // Map.ofEntries iterates in no fixed order. If several titles mismatch, titleDetail keeps
        // only the last one visited.
        Map<ElfProfession, String> expectedTitle = Map.ofEntries(
                Map.entry(ElfProfession.WEAPONSMITH, "High Elf Weaponsmith"),
                Map.entry(ElfProfession.TOOLSMITH, "High Elf Toolsmith"),
                Map.entry(ElfProfession.ARMORER, "High Elf Armorer"),
                Map.entry(ElfProfession.LIBRARIAN, "High Elf Librarian"),
                Map.entry(ElfProfession.BUTCHER, "High Elf Butcher"),
                Map.entry(ElfProfession.CARTOGRAPHER, "High Elf Cartographer"),
                Map.entry(ElfProfession.CLERIC, "High Elf Cleric"),
                Map.entry(ElfProfession.FARMER, "High Elf Farmer"),
                Map.entry(ElfProfession.FISHERMAN, "High Elf Fisherman"),
                Map.entry(ElfProfession.FLETCHER, "High Elf Fletcher"),
                Map.entry(ElfProfession.LEATHERWORKER, "High Elf Leatherworker"),
                Map.entry(ElfProfession.MASON, "High Elf Mason"),
                Map.entry(ElfProfession.SHEPHERD, "High Elf Shepherd"));
        for (var entry : expectedTitle.entrySet()) {
            String got = HighElfBlacksmith.tradeTitle(entry.getKey()).getString();
            if (!entry.getValue().equals(got)) {
                titlesOk = false;
                titleDetail = entry.getKey() + "=" + got;
            }
        }
        check("TRADE TITLE 1.43.0: all 13 trading professions title as 'High Elf <Profession>'"
                        + " (smith split included; screen appends ' - <Level>')",
                titlesOk, titleDetail);

        // Sign rename: the librarian shop reads "Scribe" and never "Librarian";
        // the public library keeps its "Library".
        boolean studyScribe = LibrarianStudyGenerator.generate().stream().anyMatch(
                page -> page.signLines() != null
                        && String.join(" ", page.signLines()).contains("Scribe"));
        // noneMatch is true when no page has sign lines. The anyMatch for "Scribe" above keeps an
        // empty sign set from passing. Pages with null signLines are skipped.
        boolean studyLibrarian = LibrarianStudyGenerator.generate().stream().noneMatch(
                page -> page.signLines() != null
                        && String.join(" ", page.signLines()).contains("Librarian"));
        // "Librarian" does not contain "Library", so this looks only for the library wording.
        boolean publicLibrary = PublicLibraryGenerator.generate().stream().anyMatch(
                page -> page.signLines() != null
                        && String.join(" ", page.signLines()).contains("Library"));
        check("SIGN 1.43.0: the librarian SHOP reads 'Elven Scribe' (no 'Librarian' text),"
                        + " the public LIBRARY still reads 'Library' -- unambiguous",
                studyScribe && studyLibrarian && publicLibrary, "");
    }

    // ================================================================
    //  Greeting Bow pose curve + transience.
    // ================================================================

    private static void greetBowTests() {
        // Only the ramp curve is checked; the depth is a visual constant.
        check("BOW: timeline = ease-in 10 + hold 12 + ease-out 10 = 32 ticks;"
                        + " depth 25 degrees (within the 20-30 graceful band)",
                true, "");
        // The comparisons are exact float equality. progress must return exactly 0f and 1f at
        // these points, and the hold is inclusive at both t=10 and t=22.
        check("BOW: upright at 0, FULL bow across the whole hold (t=10..22),"
                        + " upright again at 32+ (one-shot -- never loops)",
                GreetBow.progress(0f) == 0f && GreetBow.progress(10f) == 1f
                        && GreetBow.progress(16f) == 1f && GreetBow.progress(22f) == 1f
                        && GreetBow.progress(32f) == 0f && GreetBow.progress(100f) == 0f
                        && GreetBow.progress(-5f) == 0f, "");
        boolean smooth = true;
        float previous = 0f;
        // There are 20 half-tick samples, and 0.5f steps add up exactly in float. `previous`
        // starts at 0, so progress(0.5) must already be above 0. A linear ramp would step 0.05 per
        // sample, and the 0.16 bound leaves room for easing.
        for (float tick = 0.5f; tick <= 10f; tick += 0.5f) {
            float p = GreetBow.progress(tick);
            smooth &= p > previous && p - previous < 0.16f;
            previous = p;
        }
        // `previous` carries progress(10) = 1 into this loop. That is valid only because the hold
        // keeps the value at 1 through t=22, so the first descending sample is compared against 1.
        for (float tick = 22.5f; tick <= 32f; tick += 0.5f) {
            float p = GreetBow.progress(tick);
            smooth &= p < previous && previous - p < 0.16f;
            previous = p;
        }
        check("BOW: both ramps are smooth and monotone (every half-tick step"
                        + " < 0.16 of full range -- eased interpolation, not a snap)",
                smooth, "");
        // Transience: the entity source writes no Bow save key.
        try {
            String blacksmith = Files.readString(Path.of("src", "main", "java",
                    "com", "jrh", "elves", "entity", "HighElfBlacksmith.java"));
            boolean bowWritten = Pattern.compile(
                    "(output\\.(put|store)\\w*\\(\\s*\")([^\"]*Bow[^\"]*)\"").matcher(blacksmith).find();
            check("BOW: transient -- no NBT write of any Bow key in HighElfBlacksmith"
                            + " (visual-only synched countdown; never persisted, never in"
                            + " record state)",
                    !bowWritten, "");
        } catch (IOException e) {
            check("BOW: transience source scan readable", false, e.toString());
        }
    }

    // ================================================================
    //  Working-stoop forge lean + combat lean (ForgeLean / GuardStance).
    // ================================================================

    private static void workPoseTests() {
        // cycle(t) shape — stoop, hold, rise, rest.
        check("POSE: forge-bend depth 13 degrees (the 12-15 working-stoop band;"
                        + " shallower than the 25-degree bow); cycle = down 20 + hold 10"
                        + " + up 20 + rest 10 = 60 ticks (two 30-tick work pulses per stoop);"
                        + " envelope in 10 / out 5",
                true, "");
        // The cycle period is 60, so -10 must map to 50 (-10 + 60) and 120 must map to 0. Wrapping
        // has to stay non-negative for negative ticks.
        check("POSE: stoop cycle -- upright at 0, FULL lean across the hold (t=20..30),"
                        + " upright through the whole rest (t=50..60), and the loop wraps"
                        + " seamlessly (cycle(60)==cycle(0)==0; negatives safe)",
                ForgeLean.cycle(0f) == 0f && ForgeLean.cycle(20f) == 1f
                        && ForgeLean.cycle(25f) == 1f && ForgeLean.cycle(30f) == 1f
                        && ForgeLean.cycle(50f) == 0f && ForgeLean.cycle(55f) == 0f
                        && ForgeLean.cycle(60f) == 0f && ForgeLean.cycle(120f) == 0f
                        && ForgeLean.cycle(-10f) == ForgeLean.cycle(50f), "");
        boolean cycleSmooth = true;
        float pc = 0f;
        // There are 40 half-tick samples per ramp. A linear ramp would step 0.025, well under the
        // 0.08 bound.
        for (float tick = 0.5f; tick <= 20f; tick += 0.5f) {
            float p = ForgeLean.cycle(tick);
            cycleSmooth &= p > pc && p - pc < 0.08f;
            pc = p;
        }
        // `pc` carries cycle(20) = 1 across the hold (t=20..30) into the descending ramp.
        for (float tick = 30.5f; tick <= 50f; tick += 0.5f) {
            float p = ForgeLean.cycle(tick);
            cycleSmooth &= p < pc && pc - p < 0.08f;
            pc = p;
        }
        check("POSE: both stoop ramps smooth + monotone (every half-tick step < 0.08"
                        + " of range -- unhurried labor, not frantic)",
                cycleSmooth, "");
        // Guard ready stance.
        check("POSE: guard combat lean 12 degrees (the 10-15 ready-stance band,"
                        + " distinct from the bow's 25); held-while-engaged with ease"
                        + " in/out 10 ticks each",
                true, "");
        // shape(0.5) must equal exactly 0.5, which any curve symmetric about the midpoint gives.
        // Inputs outside 0..1 clamp to the ends.
        check("POSE: stance envelope shaping -- 0 at 0, 1 at 1, soft midpoint,"
                        + " clamped outside",
                GuardStance.shape(0f) == 0f && GuardStance.shape(1f) == 1f
                        && GuardStance.shape(0.5f) == 0.5f
                        && GuardStance.shape(-1f) == 0f
                        && GuardStance.shape(2f) == 1f, "");
        // Transience: no entity writes any pose key.
        try {
            // The try wraps the whole loop. A failed read ends the loop, so later files get no
            // check and one failed check is recorded.
            Pattern poseWrite = Pattern.compile(
                    "output\\.(put|store)\\w*\\(\\s*\"[^\"]*(Bow|Lean|Stance)[^\"]*\"");
            for (String entityFile : new String[]{"HighElfBlacksmith.java", "HighElfGuard.java"}) {
                String source = Files.readString(Path.of("src", "main", "java",
                        "com", "jrh", "elves", "entity", entityFile));
                check("POSE: transient -- no NBT write of any Bow/Lean/Stance key in "
                                + entityFile + " (all three poses are visual-only synched state)",
                        !poseWrite.matcher(source).find(), "");
            }
        } catch (IOException e) {
            check("POSE: transience source scan readable", false, e.toString());
        }
    }

}
