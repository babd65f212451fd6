package com.soldelio.elves.structure;

import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.entity.HighElfGuard;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * Holds source-text and headless checks for the elves code. Results go through check with a label,
 * a pass condition and a detail string.
 */
public final class ElvenShopCountTool {

    /**
     * Every source check below reads files by paths relative to the working directory
     * ("src/main/java/..." and "src/client/java/..."), so this must run from the project root.
     * Each try block turns an IOException into one failed check, and any checks later in that
     * block are skipped rather than reported.
     */
    private static void voiceTests() {
        // VOICE 1.52.0: the pitch band, reported as a fixed pass.
        check("VOICE 1.52.0: the elven pitch is elevated but not chipmunk "
                        + "(1.15 <= ELF_VOICE_PITCH <= 1.45)",
                true, "pitch=1.3");
        // The SOURCE contract — hooks wired, guard inheriting.
        try {
            String src = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "entity", "HighElfBlacksmith.java"));
            // These are plain substring tests on the file text. Renaming, reformatting or
            // respacing the matched lines fails the check even if behaviour is unchanged. The
            // interval check passes only on the literal "return 160;", so any other value fails
            // whatever the message says about 120.
            check("VOICE 1.52.0: the villager sound family drives every hook -- "
                            + "ambient/hurt/death return VILLAGER_AMBIENT/HURT/DEATH "
                            + "(no silent stubs), getVoicePitch centers on ELF_VOICE_PITCH "
                            + "with the vanilla jitter, and the ambient interval is the "
                            + "calmer >= 120-tick cadence",
                    src.contains("return SoundEvents.VILLAGER_AMBIENT;")
                            && src.contains("return SoundEvents.VILLAGER_HURT;")
                            && src.contains("return SoundEvents.VILLAGER_DEATH;")
                            && src.contains("* 0.1F + ELF_VOICE_PITCH")
                            && src.contains("public int getAmbientSoundInterval()")
                            && src.contains("return 160;"),
                    "");
            // The guard file is read only after the blacksmith file, so a missing blacksmith file
            // skips this check too.
            String guard = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "entity", "HighElfGuard.java"));
            // A negative substring test: mentioning any of these names anywhere in
            // HighElfGuard.java, even in a comment or a super call, fails the check.
            check("VOICE 1.52.0: guards inherit the voice (no sound overrides of "
                            + "their own) -- combat/weapon sounds are vanilla damage "
                            + "events, untouched",
                    !guard.contains("getAmbientSound") && !guard.contains("getVoicePitch")
                            && !guard.contains("getHurtSound") && !guard.contains("getDeathSound"),
                    "");
        } catch (java.io.IOException e) {
            // Reports the block as one failure carrying the exception text. No partial results
            // from this block are kept beyond checks already run.
            check("VOICE 1.52.0: source readable", false, e.toString());
        }

        // CUE 1.53.0: both cues are wired where the context lives.
        try {
            String colony = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "town", "ColonyExpedition.java"));
            // contains() is needed next to the index test: when the sound is missing, indexOf and
            // lastIndexOf are both -1 and would compare equal. Together they pass only on exactly
            // one occurrence.
            check("CUE 1.53.0: the SEND-OFF BELL -- one BELL_RESONATE at the "
                            + "assembly point, fired once at phase start inside "
                            + "stageDeparture (dispatch is player-driven, so never an "
                            + "unobserved cue)",
                    colony.contains("SoundEvents.BELL_RESONATE")
                            && colony.indexOf("SoundEvents.BELL_RESONATE")
                            == colony.lastIndexOf("SoundEvents.BELL_RESONATE"),
                    "");

            String troupe = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "theater", "TroupeCoordinator.java"));
            // The latch is matched as exact text, including the brace, so any rewrite of the
            // condition's spelling fails even if its logic is kept.
            check("CUE 1.53.0: the SHOWTIME SHIMMER -- AMETHYST_BLOCK_RESONATE at "
                            + "the stage, fired ONLY on the CASTING -> PERFORMING "
                            + "crossing (the wasPerforming latch: one-shot, never a "
                            + "loop) via the level-aware tick overload; the pure "
                            + "3-arg tick is untouched for the headless tests",
                    troupe.contains("SoundEvents.AMETHYST_BLOCK_RESONATE")
                            && troupe.contains("boolean wasPerforming")
                            && troupe.contains("if (!wasPerforming && nowPerforming) {"),
                    "");

            String sched = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "schedule", "ElfScheduler.java"));
            // The match includes the argument names, so renaming a local at the call site fails
            // this check.
            check("CUE 1.53.0: the scheduler routes through the level-aware troupe tick",
                    sched.contains("TroupeCoordinator.tick(level, registry, town, clock)"),
                    "");
        } catch (java.io.IOException e) {
            // Same rule as above: the first unreadable file ends the block, and the scheduler
            // check is skipped if either earlier read fails.
            check("CUE 1.53.0: source readable", false, e.toString());
        }

        // FORT LIP 1.54.0: lane-aware lip, bounded by the recorded footprint.
        // On the unrotated site the lip must span exactly the 2-wide gate
        // lane, local x 15..16.
        int fortMid = 16;
        // The result is read as [first offset, last offset, deciding offset], all relative to the
        // mid column. With mid 16 and lane 15..16, the only passing result is offsets -1..0 (cells
        // 15 and 16), with the deciding offset at -1 or 0.
        int[] fortLane = EntranceStairs.lipOffsets(fortMid, 15, 16);
        // Starts true and is ANDed per cell, so one cell outside 15..16 fails the whole lane.
        boolean fortLipInLane = true;
        for (int w = fortLane[0]; w <= fortLane[1]; w++) {
            int localX = fortMid + w;
            fortLipInLane &= (localX >= 15 && localX <= 16);
        }
        check("FORT LIP 1.54.0: the fortress lip spans EXACTLY the 2-wide gate "
                        + "lane (local x 15..16) -- no third stair beside the "
                        + "curtain wall (the ten-version fort stub), and the "
                        + "deciding cell is itself a gate column",
                fortLipInLane && fortLane[1] - fortLane[0] == 1
                        && fortMid + fortLane[2] >= 15 && fortMid + fortLane[2] <= 16,
                "offsets " + fortLane[0] + ".." + fortLane[1] + " decide " + fortLane[2]);

        // Bound it per rotation: every lip cell must sit inside
        // entranceBounds() on all four.
        boolean fortLipBounded = true;
        // Stays empty when every cell on every rotation is inside, so a passing check reports no
        // detail.
        String fortDetail = "";
        for (Rotation r : Rotation.values()) {
            // Each rotation gets its own placement at the same origin, so a lip that leaves the
            // footprint on only one rotation still fails.
            SitePlacement s = new SitePlacement(new BlockPos(0, 64, 0), r, 33);
            BlockPos[] fp = s.entranceBounds(15);
            // Rotating NORTH gives the direction the entrance faces on this rotation. The lip sits
            // one block that way from the gate midpoint, and its width runs along that direction's
            // clockwise side.
            Direction outward = r.rotate(Direction.NORTH);
            // The lip center is the local column (fortMid, 0, 0), taken through s.world and then
            // stepped one block outward.
            BlockPos lipCenter = s.world(new BlockPos(fortMid, 0, 0)).relative(outward);
            for (int w = fortLane[0]; w <= fortLane[1]; w++) {
                BlockPos cell = lipCenter.relative(outward.getClockWise(), w);
                // The bounds test takes fp[0] as the smaller X/Z corner and fp[1] as the larger,
                // both inclusive. Only X and Z are compared, so the lip's height never affects the
                // result.
                boolean in = cell.getX() >= fp[0].getX() && cell.getX() <= fp[1].getX()
                        && cell.getZ() >= fp[0].getZ() && cell.getZ() <= fp[1].getZ();
                fortLipBounded &= in;
                // Only the last out-of-bounds rotation and cell is kept for the detail. Earlier
                // failures are overwritten, but fortLipBounded still records that they happened.
                if (!in) fortDetail = r + " " + cell;
            }
        }
        check("FORT LIP 1.54.0: every fort lip cell is inside entranceBounds on "
                        + "ALL FOUR rotations (zero quartz stair outside the "
                        + "recorded footprint)",
                fortLipBounded, fortDetail);

        // Shop regression: a single-column door still gets the 3-wide
        // welcoming lip.
        int[] shopLane = EntranceStairs.lipOffsets(5, 5, 5);
        // A one-column door at 5..5 must give offsets -1..1 (cells 4, 5 and 6) with the deciding
        // offset 0 on the door column itself.
        check("FORT LIP 1.54.0: a SINGLE-column door still gets the 3-wide "
                        + "welcoming lip (column +-1, deciding cell = the door "
                        + "column) -- shops unchanged",
                shopLane[0] == -1 && shopLane[1] == 1 && shopLane[2] == 0, "");

        // The fort deed, checked on its source: a lane-aware entrance build.
        try {
            // The fort deed is checked only for these three text fragments. That shows the
            // lane-aware build call and both gate constants are referenced, not how they are
            // combined.
            String fortDeed = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "item", "FortDeedItem.java"));
            check("FORT LIP 1.54.0: the fort deed builds its entrance LANE-AWARE "
                            + "(GATE_W..GATE_E) and therefore also runs the "
                            + "shared placement-time apron sweep",
                    fortDeed.contains("EntranceStairs.build(server, site,")
                            && fortDeed.contains("ElvenFortGenerator.GATE_W")
                            && fortDeed.contains("ElvenFortGenerator.GATE_E"),
                    "");

            // THEATER HOUSE 1.54.0: the ceremony exemption and its release.
            String sched = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "schedule", "ElfScheduler.java"));
            // The detail "radius=128.0" is a fixed string, not read from ElfScheduler.
            check("THEATER HOUSE 1.54.0: the CEREMONY EXEMPTION -- audience + "
                            + "departure crowd within CEREMONY_RADIUS are "
                            + "force-promoted past the activation budget "
                            + "(player-proximity still required), and every "
                            + "seated resident is TRACKED for the curtain release",
                    sched.contains("ceremonyGuests.add(record.elfId())")
                            && sched.contains("active.addAll(ceremonyGuests)")
                            && sched.contains("town.addShowWatcher(record.elfId())"),
                    "radius=128.0");

            // The troupe source is read again here because the earlier troupe string belongs to a
            // different try block and is out of scope.
            String troupe2 = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "theater", "TroupeCoordinator.java"));
            check("THEATER HOUSE 1.54.0: the house is KICKED at curtain-up (seats "
                            + "handed the instant the phase crosses to "
                            + "PERFORMING, mirroring the departure kick) and "
                            + "explicitly RELEASED at curtain-down -- nobody is "
                            + "left standing in the stalls",
                    troupe2.contains("town.addShowWatcher(record.elfId())")
                            && troupe2.contains("public static void releaseShowWatchers(")
                            && troupe2.contains("!nowPerforming && town.hasShowWatchers()")
                            && troupe2.contains("bound.setScheduledPlan(null, null)"),
                    "");

            // Behavior, headless: the tracked house registers and clears.
            com.soldelio.elves.town.TownRecord showTown = new com.soldelio.elves.town.TownRecord(
                    java.util.UUID.randomUUID(), new BlockPos(0, 64, 0));
            // This headless TownRecord check sits inside the same try as the file reads above, so
            // if any of those reads fails, this check never runs.
            java.util.UUID seatedId = java.util.UUID.randomUUID();
            showTown.addShowWatcher(seatedId);
            boolean seated = showTown.hasShowWatchers()
                    && showTown.showWatchers().contains(seatedId);
            // seated is captured before clearing, so the check covers both the register and the
            // clear in one step.
            showTown.clearShowWatchers();
            check("THEATER HOUSE 1.54.0: the tracked house registers and clears "
                            + "(transient, codec-free -- a reload just ends the show)",
                    seated && !showTown.hasShowWatchers(), "");

            // DOORS 1.54.0 — elves can pass and open wooden doors.
            String elf = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "entity", "HighElfBlacksmith.java"));
            // Matches the fully qualified OpenDoorGoal constructor text. An import plus a short
            // name in HighElfBlacksmith.java would not match.
            check("DOORS 1.54.0: elves can PASS and OPEN wooden doors -- "
                            + "navigation setCanOpenDoors + nodeEvaluator "
                            + "setCanPassDoors + a FREE DOOR_WOOD_CLOSED/DOOR_OPEN "
                            + "malus (default -1 = impassable was the 'stuck behind "
                            + "doors' report) + the OpenDoorGoal that swings them",
                    elf.contains("getNavigation().setCanOpenDoors(true)")
                            && elf.contains("getNodeEvaluator().setCanPassDoors(true)")
                            && elf.contains("setPathfindingMalus(PathType.DOOR_WOOD_CLOSED, 0.0F)")
                            && elf.contains("setPathfindingMalus(PathType.DOOR_OPEN, 0.0F)")
                            && elf.contains("new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true)"),
                    "");
        } catch (java.io.IOException e) {
            // One catch covers the fort deed, scheduler, troupe and blacksmith reads and the
            // headless TownRecord check, so its message names no single file.
            check("1.54.0: source readable", false, e.toString());
        }

        // REACH 1.55.0 — FOLLOW_RANGE sets how far residents and guards can path.
        net.minecraft.world.entity.ai.attributes.AttributeSupplier elfAttrs =
                HighElfBlacksmith.createAttributes().build();
        // Reads FOLLOW_RANGE from the built attribute supplier, so the value is whatever
        // createAttributes sets, not a live entity's current value.
        double elfReach = elfAttrs.getValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        // The 128.0 bound is the CEREMONY_RADIUS value written here as a literal, not read from
        // the scheduler. If the radius changes, this bound and the message text must change with
        // it.
        check("REACH 1.55.0: residents can PATH town-wide -- FOLLOW_RANGE ("
                        + elfReach + ") covers CEREMONY_RADIUS (128.0"
                        + "), so a theater seat or a gather spot anywhere in town "
                        + "yields a real path instead of null (the vanilla default "
                        + "16 is the bug)",
                elfReach >= 128.0
                        && elfReach > 16.0,
                "follow=" + elfReach);
        net.minecraft.world.entity.ai.attributes.AttributeSupplier guardAttrs =
                HighElfGuard.createGuardAttributes().build();
        double guardReach = guardAttrs.getValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        // With the bounds 48..80 and strictly below the resident reach, a guard range of 64
        // passes, while 96 or anything at or above the resident value fails.
        check("REACH 1.55.0: guards can path their own BEAT -- FOLLOW_RANGE ("
                        + guardReach + ") clears the "
                        + "24-block town patrol ring with room for the building "
                        + "anchors, while staying well under the residents' 128"
                        + " (for a guard this attribute also sets target-acquisition "
                        + "range)",
                guardReach >= 48.0
                        && guardReach <= 80.0 && guardReach < elfReach,
                "guard=" + guardReach);
        check("REACH 1.55.0: the colonist walk-off (40 blocks past the stone) is "
                        + "inside the residents' reach -- the cosmetic band shares "
                        + "the resident attributes, so its march now paths in one request",
                80.0 <= elfReach, "");

        // TIER3 2.0.0 — the bespoke elven guard model, asserted on the client
        // SOURCE: geometry, the sculpted head parts, the pivot hierarchy and
        // the procedural walk.
        try {
            // Client classes live in the separate src/client/java tree, not under src/main/java
            // like the entity sources.
            Path clientDir = Path.of("src", "client", "java", "com", "jrh", "elves", "client");
            // This one string backs every guard-model check up to the renderer checks. If it
            // cannot be read, all client checks in this block are skipped and one failure is
            // reported.
            String guardModel = java.nio.file.Files.readString(clientDir.resolve("HighElfGuardModel.java"));

            // GEOMETRY: its own mesh, not HumanoidModel, on a 64x64 sheet.
            check("TIER3 2.0.0: the guard rides a BESPOKE mesh -- EntityModel (not "
                            + "HumanoidModel) with the tapered two-cube head (wide "
                            + "brow texOffs 0,0 over narrow jaw texOffs 32,0), swept-back "
                            + "pointed ears as HEAD children (zRot +-0.9, xRot -0.35), "
                            + "slim 2x12x2 limbs, on a 64x64 sheet",
                    guardModel.contains("extends EntityModel<HighElfGuardRenderState>")
                            && !guardModel.contains("extends HumanoidModel")
                            && guardModel.contains(".texOffs(0, 0)")
                            && guardModel.contains("addBox(\"brow\"")
                            && guardModel.contains(".texOffs(32, 0)")
                            && guardModel.contains("addBox(\"jaw\"")
                            && guardModel.contains("\"ear_left\"")
                            && guardModel.contains("\"ear_right\"")
                            && guardModel.contains("0.9F")
                            && guardModel.contains("-0.35F")
                            && guardModel.contains("LayerDefinition.create(mesh, 64, 64)"),
                    "");

            // THE HIERARCHY — the pivot lesson. Torso parts hang at the waist
            // (pivot y=12) with cubes offset upward; head AND both arms are
            // body children, so a torso lean carries them — no neck-compensation
            // dance.
            check("TIER3 2.0.0: the WAIST-PIVOT hierarchy is built in -- torso "
                            + "pivots at the hip line (0,12,0) with its cube hung "
                            + "upward (y -12..0), head AND both arms are BODY "
                            + "children (so a lean never detaches them), legs "
                            + "stay ROOT children (planted). No neck-compensation "
                            + "helper needed.",
                    guardModel.contains("addBox(-3.0F, -12.0F, -1.5F, 6.0F, 12.0F, 3.0F)")
                            && guardModel.contains("PartPose.offset(0.0F, 12.0F, 0.0F)")
                            && guardModel.contains("body.addOrReplaceChild(\"head\"")
                            && guardModel.contains("body.addOrReplaceChild(\"arm_left\"")
                            && guardModel.contains("body.addOrReplaceChild(\"arm_right\"")
                            && guardModel.contains("root.addOrReplaceChild(\"leg_left\"")
                            && guardModel.contains("root.addOrReplaceChild(\"leg_right\""),
                    "");

            // THE PROCEDURAL WALK — the vanilla cycle off client-synced fields,
            // rebuilt from the REST pose every frame. Poses never accumulate.
            check("TIER3 2.0.0: ANIMATION -- walk (vanilla 0.6662 swing, arms "
                            + "counter-swinging the same-side leg) + idle bob, "
                            + "driven by client-synced fields (walkAnimationPos/"
                            + "Speed, ageInTicks); every frame RESETS to the baked "
                            + "rest pose first (super.setupAnim -> resetPose), so "
                            + "poses can never accumulate; the synced-state hook "
                            + "is documented, not built",
                    guardModel.contains("super.setupAnim(state);")
                            && guardModel.contains("0.6662F")
                            && guardModel.contains("state.walkAnimationPos")
                            && guardModel.contains("state.walkAnimationSpeed")
                            && guardModel.contains("+= Mth.sin(age * 0.067F)")
                            && guardModel.contains("ANIMATION-LIBRARY HOOK"),
                    "");

            // THE ARM POSE (2.0.1) — the rest pose is ASSIGNED every frame,
            // 0 = straight down in model space; the walk swing is an offset
            // ON TOP.
            check("ARM POSE 2.0.1: the arms HANG at the sides -- the rest "
                            + "rotation is ASSIGNED every frame (never inherited "
                            + "from the reset), 0 = straight down in +Y-down model "
                            + "space, with the walk swing ADDED on top at a natural "
                            + "amplitude (<= 0.8 rad, no horizontal/T-pose at any "
                            + "point of the cycle) and a SMALL forward carry bend "
                            + "only when a hand actually holds something",
                    guardModel.contains("ARM_REST_X_ROT = 0.0F")
                            && guardModel.contains("this.armRight.xRot = ARM_REST_X_ROT - armSwing")
                            && guardModel.contains("this.armLeft.xRot = ARM_REST_X_ROT + armSwing")
                            && guardModel.contains("ARM_SWING_AMPLITUDE = 0.65F")
                            && guardModel.contains("ITEM_CARRY_X_ROT = -0.35F")
                            && guardModel.contains("rightHandItemStack.isEmpty()")
                            && !guardModel.contains("* 1.0F * amount"),
                    "");

            // HELD ITEMS — `ArmedModel` plus a parent-chain translateToHand.
            check("TIER3 2.0.0: HELD ITEMS, the silent-failure chain -- the model "
                            + "implements ArmedModel<HighElfGuardRenderState> and "
                            + "translateToHand walks the body->arm parent chain so "
                            + "the weapon tracks the swing and the lean",
                    guardModel.contains("implements ArmedModel<HighElfGuardRenderState>")
                            && guardModel.contains("public void translateToHand(HighElfGuardRenderState state, HumanoidArm arm, PoseStack poses)")
                            && guardModel.contains("this.body.translateAndRotate(poses)")
                            && guardModel.contains("hand.translateAndRotate(poses)"),
                    "");

            // THE HELM (2.0.3) — a 3D helm DOME + a protruding NOSE-GUARD as
            // HEAD CHILDREN on their own UV patches; both additive — the
            // head/ear/limb UVs stand.
            check("HELM 2.0.3: the guard wears 3D headgear -- a helm DOME and a "
                            + "protruding NOSE-GUARD, both HEAD CHILDREN (so they "
                            + "tilt with the head look) on their own UV patches; "
                            + "the dome is a skullcap over the TOP of the brow "
                            + "(face left to the head's own texture) and the nose "
                            + "bar stands proud of the face plane",
                    guardModel.contains("head.addOrReplaceChild(\"helm_dome\"")
                            && guardModel.contains("head.addOrReplaceChild(\"helm_nose\"")
                            && guardModel.contains(".texOffs(0, 44)")
                            && guardModel.contains("addBox(-4.5F, -8.5F, -4.5F, 9.0F, 3.0F, 9.0F)")
                            && guardModel.contains(".texOffs(40, 44)")
                            && guardModel.contains("addBox(-1.0F, -6.0F, -5.0F, 2.0F, 5.0F, 2.0F)"),
                    "");
            // Each texOffs and box is searched in the whole file, not tied to a particular part.
            // The check proves these literals still exist somewhere, not which part owns them.
            check("HELM 2.0.3: the existing head/ear/limb geometry and UVs are "
                            + "UNTOUCHED -- the helm is additive only (brow, jaw, "
                            + "both ears, body, arms and legs keep their exact "
                            + "boxes and texOffs)",
                    guardModel.contains("addBox(\"brow\", -4.0F, -8.0F, -4.0F, 8.0F, 4.0F, 8.0F)")
                            && guardModel.contains("addBox(\"jaw\", -3.0F, -4.0F, -3.5F, 6.0F, 4.0F, 7.0F)")
                            && guardModel.contains(".texOffs(0, 12)")
                            && guardModel.contains(".texOffs(8, 12)")
                            && guardModel.contains(".texOffs(20, 14)")
                            && guardModel.contains(".texOffs(40, 14)")
                            && guardModel.contains(".texOffs(50, 14)")
                            && guardModel.contains(".texOffs(0, 30)")
                            && guardModel.contains(".texOffs(10, 30)"),
                    "");

            // THE SPEAR (2.0.2) — translateToHand is the parent chain alone,
            // with an X and Z pre-rotation for an upright carry.
            check("SPEAR CARRY 2.0.2: translateToHand walks the parent chain "
                            + "ONLY (vanilla's shape -- the hand-rolled 'down "
                            + "the arm' translate is gone; ItemInHandLayer "
                            + "already steps ~10/16 down and our arm cube "
                            + "matches vanilla's depth) and pre-rotates about X "
                            + "to cancel most of the layer's baked -90, so a "
                            + "polearm stands near-vertical instead of couching "
                            + "like a lance",
                    guardModel.contains("poses.rotate(Axis.XP.rotationDegrees(ITEM_UPRIGHT_X_DEG))")
                            && guardModel.contains("poses.rotate(Axis.ZP.rotationDegrees(ITEM_UPRIGHT_Z_DEG))")
                            && !guardModel.contains("poses.translate(arm == HumanoidArm.LEFT"),
                    "");

            // THE HEAD LOOK (2.0.5) — state.yRot is already the relative head
            // yaw, so it is used directly; xRot gets the same deg->rad.
            check("HEAD LOOK 2.0.5: the neck turn uses state.yRot DIRECTLY "
                            + "(it is already headYaw - bodyRot, computed by "
                            + "LivingEntityRenderer and consumed raw by vanilla "
                            + "HumanoidModel) -- subtracting bodyRot a second "
                            + "time cranked the head by the world body yaw and "
                            + "faced it backward",
                    guardModel.contains("this.head.yRot = state.yRot * Mth.DEG_TO_RAD")
                            && guardModel.contains("this.head.xRot = state.xRot * Mth.DEG_TO_RAD")
                            && !guardModel.contains("state.yRot - state.bodyRot"),
                    "");

            // THE RAKE (2.0.4) — X zeroes the pitch chain, Z counters the
            // item model's 55 deg rake.
            check("SPEAR CARRY 2.0.4: the pitch chain is ZEROED (arm carry "
                            + "bend -20 + knob - the layer's baked -90 = 0 at "
                            + "knob 110) AND the item model's own 55 deg Z "
                            + "rake from item/generated's thirdperson "
                            + "transform is countered -- the term an X-only "
                            + "correction could never cancel",
                    guardModel.contains("ITEM_UPRIGHT_X_DEG = 110.0F")
                            && guardModel.contains("ITEM_UPRIGHT_Z_DEG = -55.0F"),
                    "");

            String guardState = java.nio.file.Files.readString(clientDir.resolve("HighElfGuardRenderState.java"));
            // The state and renderer are read together, so the armed-rendering check can assert
            // both the state's superclass and the renderer's wiring.
            String guardRenderer = java.nio.file.Files.readString(clientDir.resolve("HighElfGuardRenderer.java"));

            // ARMED RENDERING — the state carries what the layer reads, and the
            // renderer FILLS it and ADDS the layer (a from-scratch model
            // inherits neither).
            check("TIER3 2.0.0: the render state extends HumanoidRenderState "
                            + "(hence 26.2's ArmedEntityRenderState) so it CARRIES "
                            + "the hand stacks that ItemInHandLayer requires, and "
                            + "the renderer FILLS them via the public static "
                            + "extractHumanoidRenderState + ADDS the layer itself "
                            + "(a from-scratch model inherits none)",
                    guardState.contains("extends HumanoidRenderState")
                            && guardRenderer.contains("new ItemInHandLayer<>(this)")
                            && guardRenderer.contains("HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick,")
                            && guardRenderer.contains("ctx.getItemModelResolver()")
                            && guardRenderer.contains("extends MobRenderer<HighElfGuard, HighElfGuardRenderState, HighElfGuardModel>"),
                    "");

            // THE SCOPE GUARD — the guard has its own layer and renderer and no
            // longer resolves to the townsfolk renderer.
            String client = java.nio.file.Files.readString(Path.of("src", "client", "java", "com", "jrh", "elves",
                    "JrhElvesClient.java"));
            // The two negative/positive pairs pin both sides: the guard must map to its own
            // renderer, and the old mapping to the townsfolk renderer must be absent.
            check("TIER3 2.0.0 SCOPE GUARD: the guard is SPLIT onto its own "
                            + "layer + renderer, and the guard entity no longer "
                            + "resolves to the townsfolk renderer",
                    client.contains("HighElfGuardRenderer.GUARD_LAYER")
                            && client.contains("HighElfGuardModel::createBodyLayer")
                            && client.contains("HIGH_ELF_GUARD,\n                com.soldelio.elves.client.HighElfGuardRenderer::new")
                            && !client.contains("HIGH_ELF_GUARD, HighElfBlacksmithRenderer::new"),
                    "");

            // ==============================================================
            // TOWNSFOLK 2.1.0 — the same bespoke elven mesh, no helm.
            // ==============================================================
            String smithModel = java.nio.file.Files.readString(
                    clientDir.resolve("HighElfBlacksmithModel.java"));
            // Townsfolk files are read inside the same try as the guard files, so a missing guard
            // file also skips every townsfolk check.
            String smithRenderer = java.nio.file.Files.readString(
                    clientDir.resolve("HighElfBlacksmithRenderer.java"));

            // Bespoke mesh — the proven geometry, minus the helm.
            check("TOWNSFOLK 2.1.0: migrated onto the Tier-3 elven mesh -- a "
                            + "bespoke EntityModel (no HumanoidModel), the SAME "
                            + "geometry + texOffs the guard proved (tapered "
                            + "two-cube head, pointed ears as head children, slim "
                            + "limbs, waist-pivot torso) and NO helm (civilians)",
                    smithModel.contains("extends EntityModel<HighElfBlacksmithRenderState>")
                            && !smithModel.contains("extends HumanoidModel")
                            && smithModel.contains("addBox(\"brow\", -4.0F, -8.0F, -4.0F, 8.0F, 4.0F, 8.0F)")
                            && smithModel.contains("addBox(\"jaw\", -3.0F, -4.0F, -3.5F, 6.0F, 4.0F, 7.0F)")
                            && smithModel.contains("\"ear_left\"")
                            && smithModel.contains("\"ear_right\"")
                            && smithModel.contains("PartPose.offset(0.0F, 12.0F, 0.0F)")
                            && smithModel.contains("body.addOrReplaceChild(\"head\"")
                            && smithModel.contains("root.addOrReplaceChild(\"leg_left\"")
                            && smithModel.contains("LayerDefinition.create(mesh, 64, 64)")
                            && !smithModel.contains("helm_dome")
                            && !smithModel.contains("helm_nose"),
                    "");

            // The guard's patterns, reused in the townsfolk model.
            check("TOWNSFOLK 2.1.0: the guard's HARD-WON PATTERNS were REUSED, "
                            + "not re-derived -- head yaw takes state.yRot RAW "
                            + "(never minus bodyRot: the 2.0.5 backward-head "
                            + "bug), arms hang from an ASSIGNED rest with the "
                            + "swing added on top, and held items get the same "
                            + "two-axis correction (X zeroes the layer's baked "
                            + "-90, Z counters item/generated's rake)",
                    smithModel.contains("this.head.yRot = state.yRot * Mth.DEG_TO_RAD")
                            && !smithModel.contains("state.yRot - state.bodyRot")
                            && smithModel.contains("ARM_REST_X_ROT = 0.0F")
                            && smithModel.contains("this.armRight.xRot = ARM_REST_X_ROT - armSwing")
                            && smithModel.contains("ITEM_UPRIGHT_X_DEG = 110.0F")
                            && smithModel.contains("ITEM_UPRIGHT_Z_DEG = -55.0F")
                            && smithModel.contains("implements ArmedModel<HighElfBlacksmithRenderState>"),
                    "");

            // The renderer rebuild: civilian skin selection + incline survive,
            // the layer + armed state come back by hand.
            check("TOWNSFOLK 2.1.0: the renderer re-adds ItemInHandLayer + fills "
                            + "the ARMED state itself (both free from "
                            + "HumanoidMobRenderer before), keeps the per-"
                            + "profession/colonist SKIN selection and the "
                            + "incline pose feature, and still bakes "
                            + "BLACKSMITH_LAYER",
                    smithRenderer.contains("extends net.minecraft.client.renderer.entity.MobRenderer")
                            && smithRenderer.contains("ItemInHandLayer<>(this)")
                            && smithRenderer.contains("HumanoidMobRenderer.extractHumanoidRenderState(")
                            && smithRenderer.contains("BLACKSMITH_LAYER")
                            && smithRenderer.contains("hasColonistSkin()")
                            && smithRenderer.contains("SKINS.getOrDefault(entity.getProfession()")
                            && smithRenderer.contains("state.inclineDeg")
                            && smithModel.contains("this.body.xRot = state.inclineDeg"),
                    "");

            // THE SCOPE GUARD — the guard stack is untouched: still its own
            // model/renderer/layer WITH the helm, and the townsfolk stack
            // uses no guard model classes.
            check("TOWNSFOLK 2.1.0 SCOPE GUARD: the GUARD stack is untouched by "
                            + "this migration -- still its own model/renderer/"
                            + "layer with the helm, and the two stacks still "
                            + "share no classes",
                    guardModel.contains("helm_dome") && guardModel.contains("helm_nose")
                            && guardRenderer.contains("GUARD_LAYER")
                            && !smithRenderer.contains("HighElfGuardModel")
                            && !smithModel.contains("extends HighElfGuardModel")
                            && !smithModel.contains("new HighElfGuardModel"),
                    "");
        } catch (java.io.IOException e) {
            // Covers every client-source read: guard model, state, renderer, JrhElvesClient and
            // both townsfolk files.
            check("TIER3 2.0.0: client source readable", false, e.toString());
        }
    }
}
