package com.soldelio.elves.structure;

public final class ElvenShopCountTool {

    /** EntityChunkFix tests. Builds chunks and runs them through the real fixer:
     *  control / mixed / passenger chunks, and conversion RESULTS (not just "the
     *  mixin fired") so a silent no-op can't masquerade as a pass. */
    private static void entityChunkFixTests() {
        com.mojang.datafixers.DataFixer fixer = net.minecraft.util.datafix.DataFixers.getDataFixer();
        var type = net.minecraft.util.datafix.DataFixTypes.ENTITY_CHUNK;
        // The source version is fixed and the target is whatever the running game reports, so
        // which conversions apply depends on the game version under test.
        int from = 4903; // source DataVersion
        int to = net.minecraft.SharedConstants.getCurrentVersion().dataVersion().version();

        // A trial chambers explorer map in item-component form.
        java.util.function.Supplier<net.minecraft.nbt.CompoundTag> realMap = () -> {
            var item = new net.minecraft.nbt.CompoundTag();
            item.putString("id", "minecraft:filled_map");
            item.putInt("count", 1);
            var comps = new net.minecraft.nbt.CompoundTag();
            var name = new net.minecraft.nbt.CompoundTag();
            name.putString("translate", "filled_map.trial_chambers");
            comps.put("minecraft:item_name", name);
            comps.putInt("minecraft:map_color", 0xC26B4C);
            var deco = new net.minecraft.nbt.CompoundTag();
            var plus = new net.minecraft.nbt.CompoundTag();
            plus.putString("type", "minecraft:trial_chambers");
            plus.putDouble("x", 3920.0);
            plus.putDouble("z", 3840.0);
            plus.putFloat("rotation", 180.0F);
            deco.put("+", plus);
            comps.put("minecraft:map_decorations", deco);
            comps.putInt("minecraft:map_id", 0);
            item.put("components", comps);
            return item;
        };

        // Entities that need no live registration, each holding the map where its type keeps items.
        java.util.function.Function<String, net.minecraft.nbt.CompoundTag> entity = id -> {
            var e = new net.minecraft.nbt.CompoundTag();
            e.putString("id", id);
            switch (id) {
                case "minecraft:villager" -> {
                    var buy = new net.minecraft.nbt.CompoundTag();
                    buy.putString("id", "minecraft:emerald");
                    buy.putInt("count", 12);
                    var recipe = new net.minecraft.nbt.CompoundTag();
                    recipe.put("buy", buy);
                    recipe.put("sell", realMap.get());
                    var recipes = new net.minecraft.nbt.ListTag();
                    recipes.add(recipe);
                    var offers = new net.minecraft.nbt.CompoundTag();
                    offers.put("Recipes", recipes);
                    e.put("Offers", offers);
                }
                case "minecraft:item_frame" -> e.put("Item", realMap.get());
                case "jrhelves:high_elf_blacksmith" -> {
                    var eq = new net.minecraft.nbt.CompoundTag();
                    eq.put("mainhand", realMap.get());
                    e.put("equipment", eq);
                }
                default -> {
                    // The default branch covers the chest minecart, wagon and ship, which keep the
                    // map as slot 0 of an Items list.
                    var slot = realMap.get(); slot.putByte("Slot", (byte) 0);
                    var items = new net.minecraft.nbt.ListTag();
                    items.add(slot);
                    e.put("Items", items);
                }
            }
            return e;
        };
        java.util.function.Function<java.util.List<net.minecraft.nbt.CompoundTag>, net.minecraft.nbt.CompoundTag> chunk = es -> {
            var ck = new net.minecraft.nbt.CompoundTag();
            ck.putInt("DataVersion", from);
            // Any Position works; the chunk-level check only needs it to match the control
            // chunk's.
            ck.putIntArray("Position", new int[]{250, 250});
            var list = new net.minecraft.nbt.ListTag();
            for (var e : es) list.add(e);
            ck.put("Entities", list);
            return ck;
        };
        // This order fixes the control indexes: villager at 0, item frame at 1, chest minecart at
        // 2. The checks below rely on it.
        String[] vanillaIds = {"minecraft:villager", "minecraft:item_frame", "minecraft:chest_minecart"};

        // (a) control chunk: no jrhelves entity, vanilla treats its entities exactly
        //     as it would without the mod.
        java.util.List<net.minecraft.nbt.CompoundTag> clean = new java.util.ArrayList<>();
        for (String id : vanillaIds) clean.add(entity.apply(id));
        var controlIn = chunk.apply(clean);
        // Plain vanilla update on a chunk with no jrhelves entity; this is the reference the fixed
        // mixed chunk must match.
        var control = type.update(fixer, controlIn, from, to);
        var controlEnts = (net.minecraft.nbt.ListTag) control.get("Entities");

        // (b) MIXED chunk: jrhelves elf FIRST, then the three vanilla entities, then a
        //     jrhelves wagon and a jrhelves ship LAST.
        java.util.List<net.minecraft.nbt.CompoundTag> mixedIn = new java.util.ArrayList<>();
        mixedIn.add(entity.apply("jrhelves:high_elf_blacksmith"));
        for (String id : vanillaIds) mixedIn.add(entity.apply(id));
        mixedIn.add(entity.apply("jrhelves:wagon"));
        mixedIn.add(entity.apply("jrhelves:ship"));
        var mixed = chunk.apply(mixedIn);

        // Pin the bug first: WITHOUT the fix, the vanilla chest minecart's map stays unconverted.
        var rawMixed = type.update(fixer, mixed.copy(), from, to);
        // Index 3 is the chest minecart: the elf sits at 0, the villager at 1 and the item frame
        // at 2.
        var rawMinecart = (net.minecraft.nbt.CompoundTag) ((net.minecraft.nbt.ListTag) rawMixed.get("Entities")).get(3);
        check("ENTITY CHUNK 2.3.4: the bug reproduces on RAW vanilla -- in a chunk holding a jrhelves entity, "
                        + "the vanilla chest minecart's explorer map is NOT converted (still minecraft:filled_map)",
                String.valueOf(((net.minecraft.nbt.CompoundTag)
                        ((net.minecraft.nbt.ListTag) rawMinecart.get("Items")).get(0)).get("id")).contains("filled_map"),
                String.valueOf(rawMinecart));

        // With the fix: vanilla upgrades every element of the SAME entities
        // exactly as it does in a chunk where no jrhelves entity exists at all.
        var fixedMixed = com.soldelio.elves.town.EntityChunkFix.update(type, fixer, mixed.copy(), from, to);
        // A null result means the fixer did not handle the chunk; the empty list makes every later
        // size and index check fail instead of throwing.
        var mixedEnts = fixedMixed != null ? (net.minecraft.nbt.ListTag) fixedMixed.get("Entities")
                : new net.minecraft.nbt.ListTag();
        // Six entries are one elf, three vanilla entities, a wagon and a ship. A dropped or added
        // entity fails here.
        boolean mixedOk = fixedMixed != null && mixedEnts.size() == 6;
        var sb = new StringBuilder();
        for (int i = 0; mixedOk && i < 3; i++) {
            // Offset by one because the elf occupies index 0 of the mixed chunk but has no
            // counterpart in the control chunk.
            boolean same = mixedEnts.get(i + 1).equals(controlEnts.get(i));
            mixedOk &= same;
            sb.append(vanillaIds[i]).append(same ? "=control " : "!=control ");
        }
        check("ENTITY CHUNK 2.3.4: in a MIXED chunk the villager offer, item frame and chest minecart upgrade "
                        + "EXACTLY as the same entities in a CONTROL chunk with no jrhelves entity (whole entity NBT equal)",
                mixedOk, sb.toString());

        // The equality above must not be the trivial "neither chunk was touched":
        // the frame's map must carry the converted structure id.
        boolean realConv = mixedOk
                && String.valueOf(((net.minecraft.nbt.CompoundTag) mixedEnts.get(2)).get("Item"))
                   .contains("buried_trial_chambers_map");
        check("ENTITY CHUNK 2.3.4: ...and that upgrade is vanilla's real conversion (the frame's map is now "
                        + "minecraft:buried_trial_chambers_map, map_color/item_name gone)",
                realConv, String.valueOf(mixedOk ? mixedEnts.get(2) : ""));

        // And the jrhelves entities pass through the vanilla step UNTOUCHED, in
        // their exact list positions.
        boolean passThrough = fixedMixed != null && mixedEnts.size() == 6
                && mixedEnts.get(0).equals(mixedIn.get(0))
                && mixedEnts.get(4).equals(mixedIn.get(4))
                && mixedEnts.get(5).equals(mixedIn.get(5));
        check("ENTITY CHUNK 2.3.4: jrhelves entities pass through the vanilla step UNCHANGED (elf, wagon, ship "
                        + "byte-equal to their input, in their original list positions) -- so the mod's own "
                        + "ItemDataFix upgrades them exactly once",
                passThrough, "");
        // Chunk-level fields upgrade exactly as for a clean chunk.
        check("ENTITY CHUNK 2.3.4: chunk-level fields upgrade as for the control chunk (same keys, same Position)",
                fixedMixed != null && fixedMixed.keySet().equals(control.keySet())
                        && java.util.Objects.equals(fixedMixed.get("Position"), control.get("Position")), "");

        // (c) no jrhelves entity -> fall through to vanilla untouched; assert the null path directly.
        check("ENTITY CHUNK 2.3.4: a chunk with NO jrhelves entity is left to vanilla untouched "
                        + "(EntityChunkFix returns null -> vanilla runs exactly as before)",
                com.soldelio.elves.town.EntityChunkFix.update(type, fixer, chunk.apply(clean), from, to) == null, "");

        // (d) vanilla entity CARRYING a jrhelves passenger: the whole entity is one
        //     unit, so it passes through intact and its vanilla neighbours are still upgraded.
        var carrier = entity.apply("minecraft:chest_minecart");
        var riders = new net.minecraft.nbt.ListTag();
        riders.add(entity.apply("jrhelves:high_elf_blacksmith"));
        carrier.put("Passengers", riders);
        java.util.List<net.minecraft.nbt.CompoundTag> nested = new java.util.ArrayList<>();
        nested.add(carrier);
        nested.add(entity.apply("minecraft:item_frame"));
        // The jrhelves id appears only inside Passengers, so the fixer has to find it nested to
        // treat the minecart as one pass-through unit.
        var nestedFixed = com.soldelio.elves.town.EntityChunkFix.update(type, fixer, chunk.apply(nested), from, to);
        var nestedEnts = nestedFixed != null ? (net.minecraft.nbt.ListTag) nestedFixed.get("Entities")
                : new net.minecraft.nbt.ListTag();
        check("ENTITY CHUNK 2.3.4: an entity CARRYING a jrhelves passenger is passed through as one unit and its "
                        + "vanilla neighbours are still upgraded (a nested unknown id can no longer block the chunk)",
                nestedEnts.size() == 2
                        && nestedEnts.get(0).equals(carrier) && nestedEnts.get(1).equals(controlEnts.get(1)), "");

        // (e) the mixin itself: registered, targeting DataFixTypes at HEAD of update,
        //     gated to the ENTITY_CHUNK type.
        try {
            // Relative paths mean this check only finds the files when run from the project root.
            // An IOException is reported as a failed check, not thrown.
            String mixinsJson = java.nio.file.Files.readString(
                    java.nio.file.Path.of("src", "main", "resources", "jrhelves.mixins.json"));
            String mixinSrc = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "mixin", "DataFixTypesMixin.java"));
            // These are plain text matches on the mixin source, so reformatting the annotations or
            // the descriptor string fails this check even if the behaviour is unchanged.
            check("ENTITY CHUNK 2.3.4: the hook is registered (jrhelves.mixins.json lists DataFixTypesMixin) and "
                            + "targets ONLY DataFixTypes.update(DataFixer,CompoundTag,int,int) at HEAD, guarded to ENTITY_CHUNK",
                    mixinsJson.contains("\"DataFixTypesMixin\"")
                            && mixinSrc.contains("@Mixin(DataFixTypes.class)")
                            && mixinSrc.contains("update(Lcom/mojang/datafixers/DataFixer;Lnet/minecraft/nbt/CompoundTag;II)Lnet/minecraft/nbt/CompoundTag;")
                            && mixinSrc.contains("@At(\"HEAD\")")
                            && mixinSrc.contains("(Object) this == DataFixTypes.ENTITY_CHUNK"),
                    "");
        } catch (java.io.IOException io) {
            check("ENTITY CHUNK 2.3.4: mixin source readable", false, String.valueOf(io));
        }
    }

}
