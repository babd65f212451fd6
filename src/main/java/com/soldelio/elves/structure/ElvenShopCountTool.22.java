package com.soldelio.elves.structure;

import com.soldelio.elves.economy.VehicleCatalog;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.ItemDataFix;
import com.soldelio.elves.town.TownRegistry;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Holds source-text pins and data-fix round-trip tests. Each check call passes a message, a
 * boolean condition and a detail string (empty when there is nothing to add).
 */
public final class ElvenShopCountTool {

    /**
     * THE VEHICLE PHYSICS PINS. Checks that the elven restyle moved nothing it must not move:
     * seat offsets, the measured model anchor boxes, the physics constants, every handler the
     * movement layer calls, and the registered collision boxes; and that the elven parts and the
     * purchase gating are in place.
     */
    private static void vehiclePhysicsPins() {
        // One IOException stops every later pin in this method and is reported as a single failed
        // check instead of being thrown. The paths are relative, so this must run from the project
        // root.
        try {
            // Main and client sources live in separate trees. The wagon and ship models are read
            // from the client tree, and the entities from the main tree.
            Path vehicle = Path.of("src", "main", "java", "com", "jrh", "elves", "vehicle");
            Path client = Path.of("src", "client", "java", "com", "jrh", "elves", "client");
            String wagon = Files.readString(vehicle.resolve("WagonEntity.java"));
            String ship = Files.readString(vehicle.resolve("ShipEntity.java"));
            String entities = Files.readString(Path.of("src", "main", "java",
                    "com", "jrh", "elves", "registry", "ModEntities.java"));
            String wagonModel = Files.readString(client.resolve("WagonEntityModel.java"));
            String shipModel = Files.readString(client.resolve("ShipEntityModel.java"));

            // ---- WAGON: seats (driver forward over the bench, two in the covered bed)
            check("PHYSICS PIN (wagon): the three SEAT offsets are UNCHANGED -- driver (0.0, 1.7, 0.8) "
                            + "on the open bench, two passengers at (-/+0.7, 1.2, -1.2) in the covered bed",
                    wagon.contains("new Vec3(0.0, 1.7, 0.8),")
                            && wagon.contains("new Vec3(-0.7, 1.2, -1.2),")
                            && wagon.contains("new Vec3(0.7, 1.2, -1.2),"), "");

            // ---- WAGON: the physics constants, byte for byte
            for (String[] pin : new String[][]{
                    {"DRIVE_SPEED = 0.42", "private static final double DRIVE_SPEED = 0.42;"},
                    {"REVERSE_SPEED = 0.16", "private static final double REVERSE_SPEED = 0.16;"},
                    {"WATER_SPEED_FACTOR = 0.5", "private static final double WATER_SPEED_FACTOR = 0.5;"},
                    {"TURN_RATE = 10.0F", "private static final float TURN_RATE = 10.0F;"},
                    {"SPEED_RAMP = 0.2", "private static final double SPEED_RAMP = 0.2;"},
                    {"GRAVITY = 0.08", "private static final double GRAVITY = 0.08;"},
                    {"FREE_FALL_DISTANCE = 15.0", "private static final double FREE_FALL_DISTANCE = 15.0;"},
            }) {
                // pin[0] is only the label. pin[1] is the full declaration, including its type and
                // semicolon, matched as a plain substring. So "DRIVE_SPEED = 0.42;" fails for
                // 0.425 or for a change to float. Reformatting the line breaks the pin just as a
                // changed value does.
                check("PHYSICS PIN (wagon): " + pin[0] + " unchanged",
                        wagon.contains(pin[1]), "");
            }

            // ---- WAGON: the movement layer (overrides + handlers, untouched)
            check("PHYSICS PIN (wagon): the movement layer is intact -- driveOnLand(), the look-steer "
                            + "call through VehicleControl.steerTowardLook at TURN_RATE, the MoverType.SELF move "
                            + "(collision + step-up), and the 2.0F maxUpStep",
                    wagon.contains("private void driveOnLand() {")
                            && wagon.contains("VehicleControl.steerTowardLook(this, player.getYRot(), TURN_RATE);")
                            && wagon.contains("this.move(MoverType.SELF, this.getDeltaMovement());")
                            && wagon.contains("public float maxUpStep() {")
                            && wagon.contains("return 2.0F;"), "");
            // Seats go through forwardSeatPosition, not seatPosition as the ship uses. The
            // authority overrides are pinned only by their signatures, not their bodies.
            check("PHYSICS PIN (wagon): seating + dismount + server authority unchanged -- seats resolve "
                            + "through VehicleControl.forwardSeatPosition (the HEADING frame, not the boat frame), "
                            + "the side-step dismount override is present, and the wagon stays SERVER-authoritative",
                    wagon.contains("return VehicleControl.forwardSeatPosition(this, seat.x, seat.y, seat.z);")
                            && wagon.contains("public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {")
                            && wagon.contains("public boolean isClientAuthoritative() {")
                            && wagon.contains("protected boolean isLocalClientAuthoritative() {"), "");

            // ---- SHIP: seats (captain at DEAD CENTRE over the pivot, so no turn can
            //      swing him; four passengers clustered near the pivot)
            check("PHYSICS PIN (ship): the five SEAT offsets are UNCHANGED -- captain at DEAD CENTRE "
                            + "(0.0, 1.0, 0.0) so a turn swings him not at all, four passengers clustered near the pivot",
                    ship.contains("new Vec3(0.0, 1.0, 0.0),")
                            && ship.contains("new Vec3(0.0, 0.1, 1.5),")
                            && ship.contains("new Vec3(-1.5, 0.1, -0.4),")
                            && ship.contains("new Vec3(1.5, 0.1, -0.4),")
                            && ship.contains("new Vec3(0.0, 0.1, -2.6),"), "");

            // ---- SHIP: physics constants
            for (String[] pin : new String[][]{
                    {"SHIP_TURN_RATE = 4.5F", "private static final float SHIP_TURN_RATE = 4.5F;"},
                    {"SAIL_THRUST = 0.08", "private static final double SAIL_THRUST = 0.08;"},
                    {"REVERSE_THRUST = 0.04", "private static final double REVERSE_THRUST = 0.04;"},
                    {"MIN_SAIL_DEPTH = 2", "private static final int MIN_SAIL_DEPTH = 2;"},
                    {"SHORE_LOOKAHEAD = 7.0", "private static final double SHORE_LOOKAHEAD = 7.0;"},
                    {"DECK_ABOVE_WATER = 1.0", "private static final double DECK_ABOVE_WATER = 1.0;"},
                    {"FLOAT_EASE = 0.2", "private static final double FLOAT_EASE = 0.2;"},
                    {"MAX_FLOAT_STEP = 0.5", "private static final double MAX_FLOAT_STEP = 0.5;"},
            }) {
                check("PHYSICS PIN (ship): " + pin[0] + " unchanged",
                        ship.contains(pin[1]), "");
            }

            // ---- SHIP: the kinematic vertical (kinematicFloat, the surface target,
            //      the rideHeight waterline, the dead-level lock)
            check("PHYSICS PIN (ship): the kinematic vertical is intact -- kinematicFloat(preY), the "
                            + "surface target (surface + DECK_ABOVE_WATER - bbHeight), the rideHeight height/3.0 "
                            + "waterline, and the DEAD-LEVEL pitch lock",
                    ship.contains("private void kinematicFloat(double preY) {")
                            && ship.contains("targetY = surface + DECK_ABOVE_WATER - this.getBbHeight();")
                            && ship.contains("protected double rideHeight(EntityDimensions dims) {")
                            && ship.contains("return dims.height() / 3.0;")
                            && ship.contains("this.setXRot(0.0F);"), "");

            // ---- SHIP: steering + rider seating + the CAMERA-FIX yaw restore
            check("PHYSICS PIN (ship): steering + seating unchanged -- look-steer through "
                            + "VehicleControl.steerTowardLook at SHIP_TURN_RATE, seats through "
                            + "VehicleControl.seatPosition, and positionRider still RESTORES the rider's yaw "
                            + "(the boat base would otherwise clamp their view)",
                    ship.contains("VehicleControl.steerTowardLook(this, captain.getYRot(), SHIP_TURN_RATE);")
                            && ship.contains("return VehicleControl.seatPosition(this, seat);")
                            && ship.contains("protected void positionRider(Entity passenger, Entity.MoveFunction move) {")
                            && ship.contains("passenger.setYRot(yRot);"), "");

            // ---- BOTH: the registered collision boxes
            check("PHYSICS PIN: the registered COLLISION BOXES are unchanged -- ship "
                            + "16.0 x 2.0 (deck-diagonal square, top exactly at the rendered deck) eyeHeight 1.5, "
                            + "wagon 3.0 x 2.0 eyeHeight 1.2",
                    entities.contains(".sized(16.0f, 2.0f)") && entities.contains(".eyeHeight(1.5f)")
                            && entities.contains(".sized(3.0f, 2.0f)") && entities.contains(".eyeHeight(1.2f)"), "");

            // ---- WAGON MODEL: the MEASURED anchors (bed floor, side walls, bench
            //      plank, canopy lower tier) must survive the restyle exactly.
            check("PHYSICS PIN (wagon model): the four MEASURED anchors survive the elven restyle -- "
                            + "bed floor (top modelY -12 = the passengers' footing), both side walls at z +/-16..20 "
                            + "(the ~1.0-block inner half-width), the bench plank at x 6..28 / top -20 (the driver's "
                            + "footing), and the canopy LOWER tier whose front face at x=0 is the driver's 'forward 0' datum",
                    wagonModel.contains(".addBox(-32.0F, -12.0F, -20.0F, 64.0F, 5.0F, 40.0F)")   // bed floor
                            && wagonModel.contains(".addBox(-32.0F, -24.0F, -20.0F, 64.0F, 12.0F, 4.0F)") // side wall
                            && wagonModel.contains(".addBox(-32.0F, -24.0F, 16.0F, 64.0F, 12.0F, 4.0F)")  // side wall
                            && wagonModel.contains(".addBox(6.0F, -20.0F, -20.0F, 22.0F, 4.0F, 40.0F)")   // bench plank
                            && wagonModel.contains(".addBox(-30.0F, -30.0F, -18.0F, 30.0F, 12.0F, 36.0F)") // canopy lower tier
                            && wagonModel.contains("LayerDefinition.create(mesh, 512, 512)"), "");        // texture size

            // ---- SHIP MODEL: the deck plank's footing + the rig's aft shift
            check("PHYSICS PIN (ship model): the DECK PLANK is unmoved -- its top face at modelY "
                            + "-26 (world Y +2.0) IS the collision-box top and every seat's height datum; and the rig "
                            + "is still shifted 40 units AFT so the centre-seated captain keeps a clear forward "
                            + "sightline over the bow",
                    shipModel.contains(".addBox(-104.0F, -26.0F, -72.0F, 200.0F, 4.0F, 144.0F)")
                            && shipModel.contains("PartPose.offset(-40.0F, 0.0F, 0.0F)")
                            && shipModel.contains("LayerDefinition.create(mesh, 1024, 1024)"), "");

            // ---- THE ELVEN PARTS EXIST as named model parts.
            check("RESTYLE 2.1.0 (wagon): the elven parts are present and ADDITIVE -- the tapered "
                            + "three-tier canopy arch, lapis rim trim, gold-tipped frame ends, and the diorite-grey "
                            + "canopy arch",
                    wagonModel.contains("\"trim\"")
                            && wagonModel.contains("\"gold_tips\"")
                            && wagonModel.contains("\"arch\"")
                            && wagonModel.contains(".addBox(-27.0F, -47.0F, -9.0F, 24.0F, 7.0F, 18.0F)"), "");
            // Parts are found only by their quoted names, so renaming a part fails this check even
            // when its geometry is unchanged.
            check("RESTYLE 2.1.0 (ship): the elven parts are present and ADDITIVE -- stern taper, "
                            + "quartz sheer strake, the stacked swan-neck figurehead, gold prow band + rail caps, "
                            + "and the lapis rail/sail trim",
                    shipModel.contains("\"stern_taper\"")
                            && shipModel.contains("\"sheer\"")
                            && shipModel.contains("\"swan_neck\"")
                            && shipModel.contains("\"gold_prow\"")
                            && shipModel.contains("\"rail_trim\"")
                            && shipModel.contains("\"sail_trim\""), "");

            // ---- GATING unchanged: placement policy and catalog gating.
            check("PHYSICS PIN: the vehicles stay PURCHASE-GATED (EXEMPT placement policy, and sellable "
                            + "ONLY after that town has dispatched an expedition)",
                    DeedPlacementPolicy.of("jrhelves:wagon") == DeedPlacementPolicy.EXEMPT
                            && DeedPlacementPolicy.of("jrhelves:ship") == DeedPlacementPolicy.EXEMPT
                            && VehicleCatalog.sellable(false).isEmpty(), "");
        } catch (IOException e) {
            // e.toString() becomes the detail, so the missing or unreadable path shows in the
            // failure.
            check("PHYSICS PIN: vehicle + model sources readable", false, e.toString());
        }
    }

    /**
     * THE LEDGER + ENTITY-PAYLOAD FIX TESTS. Every expectation is vanilla's own fixer output:
     * an un-versioned ledger loads fixed and is marked dirty so it re-saves at the current
     * version; a versioned one is never re-fixed; re-loading a fixed ledger changes nothing;
     * entity cargo and equipment from an un-versioned entity come back exactly as vanilla fixes
     * the item; and every item-persisting entity's source writes its version and routes reads
     * through the fix.
     */
    private static void ledgerDataFixTests() {
        // Called first, before any ItemStack below is built, parsed or encoded.
        bindItemComponents();
        // This one provider backs both the RegistryOps and the TagValueInput below, so the ledger
        // path and the cargo path resolve against the same registries.
        HolderLookup.Provider provider =
                VanillaRegistries.createWorldLookup();
        RegistryOps<Tag> ops =
                RegistryOps.create(NbtOps.INSTANCE, provider);
        // Read once. Every fixer call below runs from 4903 up to this value.
        int current = ItemDataFix.current();
        // An explorer-map stack (monument decoration) as an un-versioned ledger would hold it.
        Supplier<CompoundTag> legacyMap = () -> {
            CompoundTag item = new CompoundTag();
            item.putString("id", "minecraft:filled_map");
            item.putInt("count", 1);
            CompoundTag comps = new CompoundTag();
            CompoundTag name = new CompoundTag();
            name.putString("translate", "filled_map.monument");
            comps.put("minecraft:item_name", name);
            comps.putInt("minecraft:map_color", 3830373);
            CompoundTag deco = new CompoundTag();
            CompoundTag plus = new CompoundTag();
            plus.putString("type", "minecraft:monument");
            plus.putDouble("x", 2768.0);
            plus.putDouble("z", -704.0);
            plus.putFloat("rotation", 180.0F);
            deco.put("+", plus);
            comps.put("minecraft:map_decorations", deco);
            comps.putInt("minecraft:map_id", 1);
            item.put("components", comps);
            return item;
        };
        // Builds one Recipes entry: 13 emeralds for the given sell item, 12 uses and 10 xp. The
        // same shape feeds both the ledger and the villager, so both fixers see an identical
        // offer.
        Function<CompoundTag, CompoundTag> offersOf = sell -> {
            CompoundTag buy = new CompoundTag();
            buy.putString("id", "minecraft:emerald");
            buy.putInt("count", 13);
            CompoundTag recipe = new CompoundTag();
            recipe.put("buy", buy);
            recipe.put("sell", sell);
            recipe.putInt("maxUses", 12);
            recipe.putInt("xp", 10);
            ListTag recipes = new ListTag();
            recipes.add(recipe);
            CompoundTag offers = new CompoundTag();
            offers.put("Recipes", recipes);
            return offers;
        };
        // A null version leaves out the data_version key entirely. That is the un-versioned path,
        // counted as 4903.
        BiFunction<CompoundTag, Integer, CompoundTag> ledgerOf = (sell, version) -> {
            CompoundTag elf = new CompoundTag();
            // This UUID must equal elfId below, or byId finds no elf and every ledger check fails.
            elf.putIntArray("id", UUIDUtil.uuidToIntArray(
                    UUID.fromString("1353f263-40aa-4966-b90f-b9e9d11a3ae0")));
            elf.putString("profession", "CARTOGRAPHER");
            elf.putInt("merchant_level", 3);
            elf.put("offers", offersOf.apply(sell));
            ListTag elves = new ListTag();
            elves.add(elf);
            CompoundTag ledger = new CompoundTag();
            ledger.put("elves", elves);
            if (version != null) ledger.putInt("data_version", version);
            return ledger;
        };
        // All comparisons are made on tags re-encoded through this one codec. Both sides of each
        // equals then share the same normal form, not whatever layout the fixer or parser happened
        // to produce.
        Function<ItemStack, Tag> encodeItem =
                stack -> ItemStack.CODEC.encodeStart(ops, stack).getOrThrow();
        Codec<TownRegistry> codec = TownRegistry.TYPE.codec();
        UUID elfId = UUID.fromString("1353f263-40aa-4966-b90f-b9e9d11a3ae0");

        // ---- The current version is read from the game and is newer than 4903,
        //      which an un-versioned blob counts as.
        check("LEDGER FIX 2.3.3: the current data version is READ FROM THE GAME "
                        + "and is newer than 26.2's 4903 (an un-versioned ledger counts as 4903)",
                current == SharedConstants.getCurrentVersion().dataVersion().version() && current > 4903,
                "current=" + current + " unversioned=" + 4903);

        // ---- (i) An un-versioned ledger (no data_version key) must decode with
        //      no error and its offer must come back exactly as vanilla's
        //      ITEM_STACK fixer makes the item, which must also match what
        //      vanilla's villager-offer fixer makes of the same offer.
        DataResult<TownRegistry> unversioned = codec.parse(ops, ledgerOf.apply(legacyMap.get(), null));
        // Failure to decode leaves null, so the checks below fail instead of throwing.
        TownRegistry fixedReg = unversioned.result().orElse(null);
        Tag vanillaItem = DataFixers.getDataFixer().update(References.ITEM_STACK,
                new Dynamic<>(NbtOps.INSTANCE, legacyMap.get()), 4903, current).getValue();
        // The fixer output is parsed and re-encoded, so it can be compared with the ledger's item
        // in encoded form.
        Tag vanillaNormalized = encodeItem.apply(
                ItemStack.CODEC.parse(ops, vanillaItem).getOrThrow());
        // The same blob as a villager offer, run through vanilla's ENTITY fixer.
        CompoundTag villager = new CompoundTag();
        // Entity id "minecraft:villager" makes the ENTITY fixer apply its villager rules to
        // Offers.
        villager.putString("id", "minecraft:villager");
        villager.put("Offers", offersOf.apply(legacyMap.get()));
        Tag villagerFixed = DataFixers.getDataFixer().update(References.ENTITY,
                new Dynamic<>(NbtOps.INSTANCE, villager), 4903, current).getValue();
        // This assumes the fixed villager still has Offers, then Recipes, then a first recipe with
        // "sell". If any step is missing, this line throws and the method stops here.
        Tag villagerSell = ((CompoundTag) ((ListTag) ((CompoundTag) ((CompoundTag) villagerFixed)
                .get("Offers")).get("Recipes")).get(0)).get("sell");
        Tag villagerNormalized = encodeItem.apply(
                ItemStack.CODEC.parse(ops, villagerSell).getOrThrow());
        // Null unless exactly one offer survived. An offer that was dropped or duplicated then
        // fails the check.
        Tag ledgerSell = null;
        if (fixedReg != null && fixedReg.byId(elfId) != null
                && fixedReg.byId(elfId).offers() != null && fixedReg.byId(elfId).offers().size() == 1) {
            ledgerSell = encodeItem.apply(fixedReg.byId(elfId).offers().get(0).getResult());
        }
        check("LEDGER FIX 2.3.3 (i): an UN-VERSIONED ledger is FIXED on load -- "
                        + "its 26.2 explorer-map offer decodes with NO error and comes back EXACTLY as "
                        + "vanilla's ITEM_STACK fixer makes it, which is also exactly what vanilla's "
                        + "villager-offer fixer makes of the same offer",
                unversioned.error().isEmpty()
                        && ledgerSell != null
                        && ledgerSell.equals(vanillaNormalized)
                        && vanillaNormalized.equals(villagerNormalized),
                "ledger=" + ledgerSell + " vanilla=" + vanillaNormalized + " villager=" + villagerNormalized);
        // A fixed ledger is marked dirty so it re-saves at the current version.
        check("LEDGER FIX 2.3.3 (i): a ledger that WAS fixed on load is marked "
                        + "dirty, so it is re-saved at the current version (and never fixed again)",
                fixedReg != null && fixedReg.isDirty(), "");
        // written is null when the fixed ledger did not decode. The later reload then also yields
        // null and fails.
        Tag written = fixedReg != null ? codec.encodeStart(ops, fixedReg).getOrThrow() : null;
        // -1 is the fallback when the output is not a compound or lacks the key. It can never
        // equal current, which is above 4903.
        int writtenVersion = written instanceof CompoundTag wc ? wc.getIntOr("data_version", -1) : -1;
        check("LEDGER FIX 2.3.3 (iii): a ledger written by this build carries "
                        + "data_version = the game's current data version",
                writtenVersion == current,
                "written=" + writtenVersion);

        // ---- VERSIONED: the same shape without map_color, stored at the current
        //      version, decodes unchanged and is never marked dirty.
        CompoundTag current26_3 = legacyMap.get();
        ((CompoundTag) current26_3.get("components")).remove("minecraft:map_color");
        // The ledger is stored at current, so the codec must pass the item through untouched.
        DataResult<TownRegistry> versioned = codec.parse(ops, ledgerOf.apply(current26_3, current));
        TownRegistry versionedReg = versioned.result().orElse(null);
        // ItemStack.EMPTY is the fallback, and it fails the is(FILLED_MAP) test below. That makes
        // a missing elf or offer show up as a failure.
        ItemStack kept = versionedReg != null && versionedReg.byId(elfId) != null
                && versionedReg.byId(elfId).offers() != null && !versionedReg.byId(elfId).offers().isEmpty()
                ? versionedReg.byId(elfId).offers().get(0).getResult() : ItemStack.EMPTY;
        check("LEDGER FIX 2.3.3 (ii): a VERSIONED ledger is NOT re-fixed -- an "
                        + "item the 26.2 fixer would rename stays exactly as stored, and the "
                        + "ledger is not marked dirty",
                versioned.error().isEmpty()
                        && versionedReg != null && !versionedReg.isDirty()
                        && kept.is(Items.FILLED_MAP)
                        // Full fidelity: bytes in == bytes out.
                        && encodeItem.apply(kept).equals(encodeItem.apply(
                        ItemStack.CODEC.parse(ops, current26_3).getOrThrow())),
                "kept=" + encodeItem.apply(kept));

        // ---- IDEMPOTENT: re-loading the fixed ledger changes nothing, so a
        //      double-application of the fix can never drift a town's wares.
        TownRegistry reloaded = written != null ? codec.parse(ops, written).result().orElse(null) : null;
        check("LEDGER FIX 2.3.3 (ii): loading the FIXED ledger again changes "
                        + "nothing (no double-fix): re-encoded identical, not dirty",
                reloaded != null && !reloaded.isDirty()
                        && codec.encodeStart(ops, reloaded).getOrThrow().equals(written), "");

        // ---- ENTITY CARGO: an un-versioned (4903) wagon Items list reloaded
        //      through ItemDataFix.reloadItems must land in slot 5 exactly as
        //      vanilla fixes the item.
        CompoundTag slotItem = legacyMap.get();
        // Slot 5 is within the 216 slots below. The check reads slot 5 specifically, so the item
        // must land back at its stored index.
        slotItem.putByte("Slot", (byte) 5);
        ListTag items = new ListTag();
        items.add(slotItem);
        CompoundTag wagonTag = new CompoundTag();
        wagonTag.put("Items", items);
        // 216 slots, all starting EMPTY. Only slot 5 is filled by the reload.
        NonNullList<ItemStack> cargo = NonNullList.withSize(216, ItemStack.EMPTY);
        // 4903 is passed explicitly as the written-at version, so this cargo goes through the
        // fixer.
        ItemDataFix.reloadItems(TagValueInput.create(ProblemReporter.DISCARDING, provider, wagonTag), cargo, 4903);
        // Versioned cargo: the current-version item in slot 5, reloaded only if
        // the current version still needs a fix.
        NonNullList<ItemStack> cargoCurrent = NonNullList.withSize(216, ItemStack.EMPTY);
        // Slot 5 is filled before the optional reload. The check then proves the slot holds a real
        // map, not two empty slots agreeing.
        cargoCurrent.set(5, ItemStack.CODEC.parse(ops, current26_3).getOrThrow());
        // Reload only if needsFix(current) is true. At the current version the stored item must
        // stay as set above.
        if (ItemDataFix.needsFix(current)) {
            ItemDataFix.reloadItems(TagValueInput.create(ProblemReporter.DISCARDING, provider, wagonTag),
                    cargoCurrent, current);
        }
        check("LEDGER FIX 2.3.3 (iv): entity cargo (wagon/ship Items) from an "
                        + "UN-VERSIONED entity reloads through vanilla's fixer into the SAME slot, "
                        + "exactly as vanilla fixes the item; a versioned entity's cargo is left alone",
                encodeItem.apply(cargo.get(5)).equals(vanillaNormalized)
                        // ...and the slot is real, not two empties agreeing.
                        && cargoCurrent.get(5).is(Items.FILLED_MAP),
                "slot5=" + encodeItem.apply(cargo.get(5)));

        // ---- EQUIPMENT: decoded the way an elf decodes it (fixEquipment over
        //      the raw Dynamic, then the strict codec); the main-hand item must
        //      come back exactly as vanilla's ITEM_STACK fixer makes it.
        CompoundTag equipment = new CompoundTag();
        // The key "mainhand" is what the check later reads back as EquipmentSlot.MAINHAND.
        equipment.put("mainhand", legacyMap.get());
        // The order matters: fixEquipment runs over the raw Dynamic first, then the strict codec
        // parses. Parsing the raw 4903 tag directly is what this guards against.
        Optional<EntityEquipment> fixedEquipment = EntityEquipment.CODEC.parse(ops,
                ItemDataFix.fixEquipment(new Dynamic<>(ops, equipment), 4903).getValue()).result();
        check("LEDGER FIX 2.3.3 (iv): entity equipment from an UN-VERSIONED "
                        + "entity decodes through vanilla's fixer (the item that fails to decode "
                        + "raw on 26.3 comes back fixed)",
                fixedEquipment.isPresent()
                        && encodeItem.apply(fixedEquipment.get().get(EquipmentSlot.MAINHAND)).equals(vanillaNormalized), "");

        // ---- WIRING: every jrhelves entity that persists items writes its
        //      version and routes payloads through the fix (source-pinned).
        try {
            Path base = Path.of("src", "main", "java", "com", "jrh", "elves");
            String smith = Files.readString(base.resolve("entity/HighElfBlacksmith.java"));
            String wagon = Files.readString(base.resolve("vehicle/WagonEntity.java"));
            String ship = Files.readString(base.resolve("vehicle/ShipEntity.java"));
            // The pin is the fully qualified form. A source that imports ItemDataFix and writes
            // the short name would fail this check.
            String put = "output.putInt(com.soldelio.elves.town.ItemDataFix.ENTITY_KEY, "
                    + "com.soldelio.elves.town.ItemDataFix.current())";
            // The read side is pinned by the exact argument names raw, writtenAt, input and
            // this.cargo. Renaming any of them fails the check.
            check("LEDGER FIX 2.3.3 (iv): every jrhelves entity that persists "
                            + "items WRITES its data version and FIXES unversioned items on read "
                            + "(elf equipment + legacy Offers, wagon cargo, ship cargo)",
                    smith.contains(put)
                            && wagon.contains(put)
                            && ship.contains(put)
                            && smith.contains("ItemDataFix.fixEquipment(raw, writtenAt)")
                            && smith.contains("ItemDataFix.fixOffers(raw, writtenAt)")
                            && wagon.contains("ItemDataFix.reloadItems(input, this.cargo, writtenAt)")
                            && ship.contains("ItemDataFix.reloadItems(input, this.cargo, writtenAt)"), "");
        } catch (IOException e) {
            // Any of the three files being unreadable fails this single wiring check, with the
            // exception text as detail.
            check("LEDGER FIX 2.3.3: entity source readable", false, e.toString());
        }
    }

}
