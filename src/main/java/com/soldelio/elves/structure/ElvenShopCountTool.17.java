package com.soldelio.elves.structure;

public final class ElvenShopCountTool {
    /**
     * Checks the ghost fingerprint, an exact purge count on a mixed ledger, idempotence, flag
     * persistence, the backup file round trip, and the required order of backup, purge and
     * registration.
     */
    private static void ghostPurgeTests() {
        // Ghost fingerprint: WEAPONSMITH with all anchors null.
        java.util.function.Function<com.soldelio.elves.entity.ElfProfession,
                com.soldelio.elves.town.ElfRecord> ghost = prof -> new com.soldelio.elves.town.ElfRecord(
                        java.util.UUID.randomUUID(), null, null, null, null,
                        com.soldelio.elves.entity.ElfRole.SMITH, prof, com.soldelio.elves.entity.ElfState.SEEKING, 1, 0, null, null);
        var trueGhost = ghost.apply(com.soldelio.elves.entity.ElfProfession.WEAPONSMITH);
        // A real but unloaded weaponsmith is also SEEKING, but its home anchor (set at creation)
        // keeps it from matching the ghost fingerprint.
        var realUnloadedCommoner = new com.soldelio.elves.town.ElfRecord(
                java.util.UUID.randomUUID(), null, new net.minecraft.core.BlockPos(100, 64, 100), null, null,
                com.soldelio.elves.entity.ElfRole.SMITH, com.soldelio.elves.entity.ElfProfession.WEAPONSMITH,
                com.soldelio.elves.entity.ElfState.SEEKING, 1, 0, null, new net.minecraft.core.BlockPos(100, 64, 100));
        var deedSmith = new com.soldelio.elves.town.ElfRecord(
                java.util.UUID.randomUUID(), java.util.UUID.randomUUID(), new net.minecraft.core.BlockPos(0, 64, 0),
                new net.minecraft.core.BlockPos(5, 65, 7), new net.minecraft.core.BlockPos(6, 71, 12),
                com.soldelio.elves.entity.ElfRole.TRADER, com.soldelio.elves.entity.ElfProfession.WEAPONSMITH,
                com.soldelio.elves.entity.ElfState.WORK, 1, 0, null, new net.minecraft.core.BlockPos(0, 64, 0));
        // The three null-anchor records built from DEED_CLERK, GUARD and BUTCHER must not match.
        // This shows that the profession, not just the null anchors, is part of the fingerprint.
        check("PURGE 1.34.0: the fingerprint matches a true ghost (WEAPONSMITH + home/job/bed all null) and NOTHING real -- an unloaded commoner is saved by its non-null home anchor (every legitimate creation path sets one), a deed smith by its anchors, fixtures/guards/other professions by profession",
                com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(trueGhost)
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(realUnloadedCommoner)
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(deedSmith)
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(ghost.apply(com.soldelio.elves.entity.ElfProfession.DEED_CLERK))
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(ghost.apply(com.soldelio.elves.entity.ElfProfession.GUARD))
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(ghost.apply(com.soldelio.elves.entity.ElfProfession.BUTCHER)),
                "");

        com.soldelio.elves.town.TownRegistry registry = new com.soldelio.elves.town.TownRegistry();
        com.soldelio.elves.town.TownRecord town = new com.soldelio.elves.town.TownRecord(
                java.util.UUID.randomUUID(), new net.minecraft.core.BlockPos(0, 64, 0));
        java.util.UUID townId = town.townId();
        // 140 ghosts, 12 real elves and 2 fixtures in the town; 4 guards outside it.
        for (int i = 0; i < 140; i++) {
            var g = ghost.apply(com.soldelio.elves.entity.ElfProfession.WEAPONSMITH);
            g.setTownId(townId);
            registry.put(g);
        }
        com.soldelio.elves.entity.ElfProfession[] realProfs = {
                com.soldelio.elves.entity.ElfProfession.WEAPONSMITH,
                com.soldelio.elves.entity.ElfProfession.TOOLSMITH, com.soldelio.elves.entity.ElfProfession.ARMORER,
                com.soldelio.elves.entity.ElfProfession.BUTCHER, com.soldelio.elves.entity.ElfProfession.FARMER,
                com.soldelio.elves.entity.ElfProfession.MASON, com.soldelio.elves.entity.ElfProfession.CLERIC,
                com.soldelio.elves.entity.ElfProfession.SHEPHERD, com.soldelio.elves.entity.ElfProfession.FLETCHER,
                com.soldelio.elves.entity.ElfProfession.FISHERMAN, com.soldelio.elves.entity.ElfProfession.LEATHERWORKER,
                com.soldelio.elves.entity.ElfProfession.LIBRARIAN};
        // The real elves include a WEAPONSMITH with every anchor set, so only the all-null-anchor
        // weaponsmiths are purge targets.
        for (var prof : realProfs) {
            var real = new com.soldelio.elves.town.ElfRecord(
                    java.util.UUID.randomUUID(), java.util.UUID.randomUUID(),
                    new net.minecraft.core.BlockPos(10, 64, 10), new net.minecraft.core.BlockPos(12, 64, 12),
                    new net.minecraft.core.BlockPos(14, 70, 14), com.soldelio.elves.entity.ElfRole.TRADER, prof,
                    com.soldelio.elves.entity.ElfState.WORK, 1, 0, null, new net.minecraft.core.BlockPos(10, 64, 10));
            real.setTownId(townId);
            registry.put(real);
        }
        // The fixtures keep a home anchor but have no job or bed anchor, in an IDLE state.
        for (var prof : new com.soldelio.elves.entity.ElfProfession[]{
                com.soldelio.elves.entity.ElfProfession.DEED_CLERK, com.soldelio.elves.entity.ElfProfession.RECRUITER}) {
            var fixture = new com.soldelio.elves.town.ElfRecord(
                    java.util.UUID.randomUUID(), null, new net.minecraft.core.BlockPos(20, 64, 20), null, null,
                    com.soldelio.elves.entity.ElfRole.TRADER, prof, com.soldelio.elves.entity.ElfState.IDLE, 1, 0, null,
                    new net.minecraft.core.BlockPos(20, 64, 20));
            fixture.setTownId(townId);
            registry.put(fixture);
        }
        // These guards share one home position outside the town and are never given a townId.
        for (int i = 0; i < 4; i++) {
            registry.put(new com.soldelio.elves.town.ElfRecord(java.util.UUID.randomUUID(), null,
                    new net.minecraft.core.BlockPos(500, 64, 500), null, null, com.soldelio.elves.entity.ElfRole.SMITH,
                    com.soldelio.elves.entity.ElfProfession.GUARD, com.soldelio.elves.entity.ElfState.IDLE, 1, 0, null,
                    new net.minecraft.core.BlockPos(500, 64, 500)));
        }
        // The guards never get a townId, so the town's member count is 140 + 12 + 2 = 154, while
        // the registry holds 158 records.
        long membersBefore = registry.all().stream().filter(r -> townId.equals(r.townId())).count();
        int removed = com.soldelio.elves.town.LegacyGhostPurge.purge(registry);
        long membersAfter = registry.all().stream().filter(r -> townId.equals(r.townId())).count();
        // After the purge, 18 records must remain: 12 real + 2 fixtures inside the town and 4
        // guards outside it. The town's members drop to 14.
        check("PURGE: 158-record ledger (140 ghosts + 12 real + 2 fixtures + 4 guards) -> purge removes EXACTLY the 140 ghosts; town members 154 -> 14 (12 real + 2 fixtures); guards + fixtures + every real elf untouched",
                removed == 140 && membersBefore == 154 && membersAfter == 14 && registry.all().size() == 18
                        && registry.all().stream().filter(r -> r.profession()
                                == com.soldelio.elves.entity.ElfProfession.GUARD).count() == 4,
                removed + " removed, members " + membersBefore + " -> " + membersAfter);
        // Running this again on the already-purged registry must remove nothing.
        check("PURGE: idempotent -- a second sweep finds nothing (the reaper's steady state is 0)",
                com.soldelio.elves.town.LegacyGhostPurge.purge(registry) == 0, "");

        // flagRoundTrip marks the shared registry as purge-done, and the backup check below
        // expects legacy_purge_done=true in the file. This check must therefore run before
        // writeBackup, or the read-back flag would be false.
        check("PURGE FLAG: legacyPurgeDone starts false, markLegacyPurgeDone flips it, and the backup/codec tag carries legacy_purge_done=true (persisted with the data)",
                !new com.soldelio.elves.town.TownRegistry().legacyPurgeDone() && flagRoundTrip(registry), "");

        // Backup round-trip: full ledger tag -> file -> read back.
        boolean backupOk = false;
        try {
            java.nio.file.Path tmp = java.nio.file.Files.createTempFile("jrhelves_town_backup", ".dat");
            backupOk = com.soldelio.elves.town.LegacyGhostPurge.writeBackup(registry, tmp);
            // The read-back is uncapped so a large ledger is not rejected by the size accountant.
            net.minecraft.nbt.CompoundTag readBack = net.minecraft.nbt.NbtIo.readCompressed(tmp,
                    net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            // Every registry record (18 here) must be present in the file's elves list, and the
            // flag must read back true.
            backupOk &= readBack.getListOrEmpty("elves").size() == registry.all().size()
                    && readBack.getBooleanOr("legacy_purge_done", false);
            java.nio.file.Files.deleteIfExists(tmp);
        } catch (Exception e) {
            // Any I/O or decoding failure during the round trip counts as a failed backup.
            backupOk = false;
        }
        check("PURGE BACKUP: the full ledger round-trips through encodeForBackup -> NbtIo.writeCompressed -> readCompressed (elves list + flag intact)",
                backupOk, "");

        // Crash-safety + lifecycle wiring (source scans): backup failure aborts; purge registers before diag summary.
        try {
            // Paths are relative to the working directory, so this needs to run from the project
            // root. An unreadable file lands in the catch and is reported as a failed check.
            String purgeSrc = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java", "com",
                    "jrh", "elves", "town", "LegacyGhostPurge.java"));
            String initSrc = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java", "com",
                    "jrh", "elves", "JrhElves.java"));
            // The ordering is judged by the first textual occurrence of each snippet. Renaming any
            // of these strings in the scanned files changes the result.
            check("PURGE SAFETY: a failed backup ABORTS the purge (no backup, no deletion), and the purge registers BEFORE the diag summary (the summary logs truth)",
                    purgeSrc.contains("legacy purge SKIPPED")
                            && purgeSrc.indexOf("writeBackup") < purgeSrc.indexOf("int removed = purge(registry)")
                            && initSrc.indexOf("LegacyGhostPurge.register()") < initSrc.indexOf("DiagLog.register()"),
                    "");
        } catch (java.io.IOException e) {
            check("PURGE: source scan readable", false, e.toString());
        }
    }

    /** Flip the flag, round-trip through encodeForBackup, confirm it read back true. */
    private static boolean flagRoundTrip(com.soldelio.elves.town.TownRegistry registry) {
        // This mutates the caller's registry; the flag stays set for later checks.
        registry.markLegacyPurgeDone();
        net.minecraft.nbt.CompoundTag tag = registry.encodeForBackup();
        // The flag must be true both in memory and in the encoded tag.
        return registry.legacyPurgeDone() && tag != null && tag.getBooleanOr("legacy_purge_done", false);
    }

    /**
     * DEV TOOLS self-checks: the compile-time guard agrees with the version string (a RELEASE
     * build with the flag on trips RIGHT HERE -- a -dev jar can never masquerade as a release),
     * the dev items and commands are DEV_TOOLS-gated, the city spawner's plots and layout hold,
     * the teardown is footprint-bounded (no flood fill) and lives in the debug package, and no
     * gameplay item writes AIR.
     */
    private static void devToolsTests() {
        try {
            // This is read from the working directory; an I/O failure here is reported by the
            // check in the catch.
            String props = java.nio.file.Files.readString(java.nio.file.Path.of("gradle.properties"));
            // A missing mod_version line yields "", which contains no "-dev" and so is judged a
            // release.
            String version = props.lines().filter(l -> l.startsWith("mod_version="))
                    .map(l -> l.substring("mod_version=".length()).trim()).findFirst().orElse("");
            boolean devVersion = version.contains("-dev");
            check("DEV GUARD: DevTools.DEV_TOOLS agrees with the version string -- flag " + false
                            + " vs version '" + version + "'. A RELEASE build (no -dev) with the flag on FAILS RIGHT"
                            + " HERE; a -dev jar is unmistakably not a release",
                    com.soldelio.elves.debug.DevTools.DEV_TOOLS == devVersion, version);

            // The dev/release verdict is decided by the part of mod_version BEFORE the '+'. Every
            // shape below is checked against BOTH the guard's contains("-dev") semantics and the
            // prelude's split-on-+ rule -- they must agree.
            String[][] shapes = {{"2.3.2+26.3", "release"}, {"2.3.3-dev+26.3", "dev"},
                    {"2.3.2", "release"}, {"2.3.2-dev", "dev"}};
            StringBuilder verdicts = new StringBuilder();
            boolean shapesOk = true;
            for (String[] s : shapes) {
                boolean guardSaysDev = s[0].contains("-dev");                 // the DEV GUARD predicate
                // This keeps only the text before the first '+', so "2.3.3-dev+26.3" becomes
                // "2.3.3-dev". The two rules would differ only if "-dev" appeared after the '+',
                // and none of these shapes does that.
                boolean preludeSaysDev = s[0].split("\\+", 2)[0].contains("-dev"); // the prelude rule
                boolean wantDev = s[1].equals("dev");
                shapesOk &= guardSaysDev == wantDev && preludeSaysDev == wantDev;
                verdicts.append(s[0]).append(" -> ").append(preludeSaysDev ? "dev" : "release")
                        .append(guardSaysDev == preludeSaysDev ? "" : " (GUARD DISAGREES)").append("; ");
            }
            check("VERSION 2.3.3: dev/release verdict from the part BEFORE '+' -- and the DEV GUARD's"
                            + " contains(\"-dev\") agrees -- for 2.3.2+26.3, 2.3.3-dev+26.3, 2.3.2, 2.3.2-dev",
                    shapesOk, verdicts.toString());

            // The suffix after the first '+' in mod_version must equal minecraft_version.
            String mcVersion = props.lines().filter(l -> l.startsWith("minecraft_version="))
                    .map(l -> l.substring("minecraft_version=".length()).trim()).findFirst().orElse("");
            int plus = version.indexOf('+');
            // With no '+', the suffix is empty and can never equal the non-empty
            // minecraft_version, so the check fails. For example, "2.3.2+26.3" yields "26.3".
            String mcSuffix = plus < 0 ? "" : version.substring(plus + 1);
            check("VERSION 2.3.3: mod_version's +<mcver> suffix matches the targeted minecraft_version"
                            + " in gradle.properties",
                    !mcVersion.isEmpty() && mcSuffix.equals(mcVersion),
                    "mod_version '" + version + "' suffix '" + mcSuffix + "' vs minecraft_version '"
                            + mcVersion + "'");

            String modItems = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "jrh", "elves", "registry", "ModItems.java"));
            int gateAt = modItems.indexOf("if (com.soldelio.elves.debug.DevTools.DEV_TOOLS) {");
            // indexOf returns -1 for missing text. The gate must be found (>= 0), and the
            // registration must come after it.
            int registerAt = modItems.indexOf("BUILDING_BLASTER = register(");
            check("DEV GUARD: the blaster's REGISTRATION is inside the DEV_TOOLS gate (flag off -> no item id,"
                            + " no reachable path) and its tab entry is gated too",
                    gateAt >= 0 && registerAt > gateAt
                            && modItems.contains("DevTools.DEV_TOOLS && BUILDING_BLASTER != null"), "");
            // The City Spawner rides the SAME dev-only gate as the blaster.
            int gateEnd = modItems.indexOf("}", gateAt);
            // The gate window runs from the gate to the first '}' after it. A registration only
            // counts as gated if it appears before that brace, so any block closed inside the gate
            // narrows the window.
            int citySpawnerAt = modItems.indexOf("CITY_SPAWNER = register(");
            check("DEV GUARD 1.44.0: the City Spawner's REGISTRATION is inside the SAME DEV_TOOLS gate as"
                            + " the blaster (flag off -> no item id) and its tab entry is gated too",
                    citySpawnerAt > gateAt && citySpawnerAt < gateEnd
                            && modItems.contains("DevTools.DEV_TOOLS && CITY_SPAWNER != null"), "");

            // The city spawner must found through SeedNaturalTown.foundTownAt, never call setBlock
            // itself, and carry no fort or guard-tower plots.
            String citySpawner = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "jrh", "elves", "debug", "CitySpawnerItem.java"));
            // These are plain text searches, so a comment mentioning setBlock or "fort" would also
            // fail the check.
            check("DEV GUARD 1.44.0: the City Spawner founds through the REAL deed path"
                            + " (SeedNaturalTown.foundTownAt -> each deed's own useOn: clearance,"
                            + " obstruction, anchors, residents) -- NO direct world writes, NO fort/guard-tower plots",
                    citySpawner.contains("SeedNaturalTown.foundTownAt")
                            && !citySpawner.contains("setBlock")
                            && !citySpawner.contains("\"fort\"") && !citySpawner.contains("guard_tower"), "");
            // CITY_PLOTS must hold exactly the expected 20 plot labels.
            java.util.Set<String> plotLabels = com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS.stream()
                    .map(com.soldelio.elves.town.SeedNaturalTown.Plot::label)
                    .collect(java.util.stream.Collectors.toSet());
            java.util.HashSet<String> expectedLabels = new java.util.HashSet<>(java.util.List.of(
                    "town_center", "deed_office", "trade_office", "general_smithy", "librarian_shop",
                    "butcher_shop", "cartographer_shop", "cleric_shop", "farmer_shop", "fisherman_shop",
                    "fletcher_shop", "leatherworker_shop", "mason_shop", "shepherd_shop",
                    "tavern", "well", "library", "shrine", "theater", "recruitment_office"));
            // The label set alone would hide a duplicate label. The list size of 20 must also
            // match, so each of the 20 labels appears exactly once.
            check("CITY SPAWNER 1.44.0: CITY_PLOTS = the town center + deed office + trade office +"
                            + " EVERY town-completion requirement, nothing else (no fort/towers)",
                    plotLabels.equals(expectedLabels)
                            && com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS.size() == 20, plotLabels.toString());
            // The list order matters: the center comes first because it creates the town, and the
            // trade office comes last because it needs the town.
            check("CITY SPAWNER 1.44.0: the center is placed FIRST (creates the town) and the trade"
                            + " office LAST (needs the town to exist)",
                    com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS.get(0).label().equals("town_center")
                            && com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS
                            .get(com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS.size() - 1)
                            .label().equals("trade_office"), "");
            boolean layoutOk = true;
            String layoutDetail = "";
            java.util.List<com.soldelio.elves.town.SeedNaturalTown.Plot> plots =
                    com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS;
            // Both loops stop at the first failure, so layoutDetail names only the first offending
            // plot or pair.
            for (int i = 0; i < plots.size() && layoutOk; i++) {
                var p = plots.get(i);
                // Reach is the distance from the town origin to the plot offset, plus the plot
                // size, plus a one-block lip. For example, offset (60, 80) gives 100; with size 15
                // that is 116, which is within the 128 limit.
                double reach = java.lang.Math.sqrt((double) p.offX() * p.offX()
                        + (double) p.offZ() * p.offZ()) + p.size() + 1;
                if (reach > 128.0) {
                    layoutOk = false;
                    layoutDetail = p.label() + " reach " + reach;
                }
                for (int j = i + 1; j < plots.size() && layoutOk; j++) {
                    var q = plots.get(j);
                    // Footprints are lip-padded boxes. X is centred on offX with size/2 on each
                    // side plus 1. Z starts one block before offZ and runs to offZ+size, so plots
                    // grow forward along +Z.
                    int aMinX = p.offX() - p.size() / 2 - 1, aMaxX = p.offX() + p.size() / 2 + 1;
                    int aMinZ = p.offZ() - 1, aMaxZ = p.offZ() + p.size();
                    int bMinX = q.offX() - q.size() / 2 - 1, bMaxX = q.offX() + q.size() / 2 + 1;
                    int bMinZ = q.offZ() - 1, bMaxZ = q.offZ() + q.size();
                    // Each gap is the separation along one axis and is negative where the ranges
                    // overlap. Taking the larger of the two means pairs separated on either axis
                    // count as apart. For example, gapX -4 and gapZ 6 gives 6 and passes; both
                    // negative means the footprints overlap.
                    int gapX = java.lang.Math.max(aMinX - bMaxX, bMinX - aMaxX);
                    int gapZ = java.lang.Math.max(aMinZ - bMaxZ, bMinZ - aMaxZ);
                    if (java.lang.Math.max(gapX, gapZ) < 5) {
                        layoutOk = false;
                        layoutDetail = p.label() + " vs " + q.label() + " gap " + java.lang.Math.max(gapX, gapZ);
                    }
                }
            }
            check("CITY SPAWNER 1.44.0: layout -- every plot within TOWN_RADIUS (128) and every pair"
                            + " of footprints (lip-padded) >= 5 blocks apart", layoutOk, layoutDetail);

            // /jrhelves dev fillvault must stay under the DEV_TOOLS gate.
            String commands = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "jrh", "elves", "command", "JrhElvesCommands.java"));
            int cmdGateAt = commands.indexOf("if (com.soldelio.elves.debug.DevTools.DEV_TOOLS) {");
            // Only the first gate occurrence is used; the "dev" literal must appear after it in
            // the file text.
            int devLiteralAt = commands.indexOf("Commands.literal(\"dev\")");
            check("DEV GUARD 1.44.0: the '/jrhelves dev' subtree (fillvault) is registered ONLY inside"
                            + " the DEV_TOOLS gate -- release builds have no such literal",
                    cmdGateAt >= 0 && devLiteralAt > cmdGateAt && commands.contains("fillvault"), "");
            String filler = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "jrh", "elves", "debug", "VaultFiller.java"));
            check("DEV GUARD 1.44.0: the Vault Filler only ADDS -- deposits into empty/matching chest"
                            + " slots, places chests only on air cells, never writes AIR, never clears a stack",
                    !filler.contains("Blocks.AIR") && !filler.contains("removeItem")
                            && !filler.contains("clearContent")
                            && filler.contains("ColonyCost.compute()") && filler.contains("readyToDispatch"), "");
            check("DEV GUARD 1.44.0: the Vault Filler targets the TRADE OFFICE vault box and refuses"
                            + " without one ('No Trade Office nearby.')",
                    filler.contains("TRADE_OFFICE_ANCHOR_MIN") && filler.contains("No Trade Office nearby."), "");
            check("DEV GUARD 1.47.0: fillvault takes an optional [multiplier] (1..100, inside the same"
                            + " DEV_TOOLS-gated subtree) that scales the deposit target; the bare command"
                            + " stays the exact-cost 1x (fill(source) delegates to fill(source, 1)); overflow"
                            + " chests spawn INSIDE the scanned vault box (counted by the same collect) and a"
                            + " physically-full box reports its undeposited remainder",
                    commands.contains("IntegerArgumentType") && commands.contains("\"multiplier\"")
                            && filler.contains("return fill(source, 1);")
                            && filler.contains("amount * multiplier")
                            && filler.contains("chestsSpawned++")
                            && filler.contains("undeposited.merge(")
                            && filler.contains("placeChest(level, min, max)")
                            && filler.contains("DeedVault.collect(level, min, max)"), "");
            String blaster = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "jrh", "elves", "debug", "BuildingBlasterItem.java"));
            // Lowercasing with Locale.ROOT catches any capitalisation of "floodfill" without
            // depending on the platform locale's case rules.
            check("DEV GUARD: the teardown is FOOTPRINT-BOUNDED (the clearance ledger's bounds --"
                            + " neighbors >= 5 blocks away untouched by construction), never flood-fill,"
                            + " and lives in the debug package",
                    blaster.contains("registry.footprints()") && blaster.contains("hit.min()")
                            && blaster.contains("hit.max()")
                            && !blaster.toLowerCase(java.util.Locale.ROOT).contains("floodfill")
                            && blaster.contains("package com.soldelio.elves.debug;"), "");

            // No source file in item/ may both call level.setBlock and reference Blocks.AIR.
            boolean noGameplayDestroyer = true;
            String offender = "";
            // Files.list is not recursive, so only files directly in item/ are scanned. The
            // try-with-resources closes the directory stream.
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(
                    java.nio.file.Path.of("src", "main", "java", "com", "jrh", "elves", "item"))) {
                for (java.nio.file.Path file : files.toList()) {
                    String src = java.nio.file.Files.readString(file);
                    // The scan continues past a hit; offender holds only the last matching file
                    // name.
                    if (src.contains("level.setBlock") && src.contains("Blocks.AIR")) {
                        noGameplayDestroyer = false;
                        offender = file.getFileName().toString();
                    }
                }
            }
            check("DEV GUARD: NO gameplay item writes AIR to the world (additive-only holds for all real"
                            + " play; the dev blaster is the single sanctioned exception)",
                    noGameplayDestroyer, offender);
        } catch (java.io.IOException e) {
            check("DEV GUARD: source scan readable", false, e.toString());
        }
    }

}
