/*
 * Holds the two fixed plays and looks them up by id; TroupeCoordinator picks the revels for seven
 * or more eligible residents and the founding for two to six. Each beat names town anchors for its
 * mark and its look target, and a saved script id is turned back into its play through byId.
 */
package com.soldelio.elves.theater;

import java.util.List;
import java.util.Map;

/**
 * The plays a troupe can stage, by id: {@code the_founding} for two actors and
 * {@code the_town_revels} for six. They play on the theater's stage marks and wing.
 */
public final class PlayScriptRegistry {

    /**
     * The house anchor is the look target of most beats, and it is where an actor plays when its
     * mark's anchor is missing.
     */
    static final String HOUSE = "theater";
    /**
     * The four stage marks are averaged by audienceLookTarget to find what the watchers face.
     */
    static final String S1 = "theater_stage_1";
    static final String S2 = "theater_stage_2";
    static final String S3 = "theater_stage_3";
    /** Downstage centre. */
    static final String S4 = "theater_stage_4";
    /**
     * In the founding, slot 1 exits here at tick 600, so at tick 650 beatFor still gives it this
     * wing beat; it crosses back to S2 at 700.
     */
    static final String WING = "theater_wing";

    /** Two founders meet, bow to each other, one leaves and returns for the bow. */
    static final PlayScript THE_FOUNDING = new PlayScript("the_founding", 2, List.of(
            beat(0, 0, PlayPose.CROSS_TO, S4, HOUSE),
            beat(0, 1, PlayPose.FACE_AUDIENCE, S2, HOUSE),
            beat(200, 0, PlayPose.FACE_PARTNER, S4, S2),
            beat(200, 1, PlayPose.FACE_PARTNER, S2, S4),
            beat(300, 0, PlayPose.LOOK_DOWN, S4, S2),
            beat(320, 1, PlayPose.LOOK_DOWN, S2, S4),
            beat(400, 0, PlayPose.CROSS_TO, S1, HOUSE),
            beat(450, 1, PlayPose.GESTURE, S2, HOUSE),
            beat(500, 0, PlayPose.GESTURE, S1, HOUSE),
            beat(600, 1, PlayPose.EXIT_WING, WING, S1),
            beat(700, 1, PlayPose.CROSS_TO, S2, HOUSE),
            beat(800, 0, PlayPose.LOOK_DOWN, S1, HOUSE),
            beat(800, 1, PlayPose.LOOK_DOWN, S2, HOUSE)));

    /** The whole town on stage: pairs, crossings, two entries from the wing and a bow. */
    static final PlayScript THE_TOWN_REVELS = new PlayScript("the_town_revels", 6, List.of(
            beat(0, 0, PlayPose.FACE_AUDIENCE, S1, HOUSE),
            beat(0, 1, PlayPose.FACE_AUDIENCE, S2, HOUSE),
            beat(0, 2, PlayPose.FACE_AUDIENCE, S3, HOUSE),
            beat(0, 3, PlayPose.GESTURE, S4, HOUSE),
            beat(0, 4, PlayPose.FACE_PARTNER, WING, S1),
            beat(0, 5, PlayPose.LOOK_UP, WING, HOUSE),
            beat(300, 0, PlayPose.GESTURE, S1, HOUSE),
            beat(300, 1, PlayPose.FACE_PARTNER, S2, S3),
            beat(300, 2, PlayPose.FACE_PARTNER, S3, S2),
            beat(300, 3, PlayPose.KNEEL_SUB, S4, HOUSE),
            beat(450, 4, PlayPose.GESTURE, WING, HOUSE),
            beat(450, 5, PlayPose.FACE_PARTNER, WING, S3),
            beat(600, 0, PlayPose.CROSS_TO, S4, HOUSE),
            beat(600, 1, PlayPose.GESTURE, S2, HOUSE),
            beat(600, 2, PlayPose.LOOK_UP, S3, HOUSE),
            beat(600, 3, PlayPose.CROSS_TO, S1, HOUSE),
            beat(750, 0, PlayPose.FACE_AUDIENCE, S4, HOUSE),
            beat(750, 3, PlayPose.FACE_AUDIENCE, S1, HOUSE),
            beat(900, 4, PlayPose.CROSS_TO, S2, HOUSE),
            beat(900, 5, PlayPose.CROSS_TO, S3, HOUSE),
            beat(1050, 0, PlayPose.LOOK_DOWN, S4, HOUSE),
            beat(1050, 1, PlayPose.LOOK_DOWN, S2, HOUSE),
            beat(1050, 2, PlayPose.LOOK_DOWN, S3, HOUSE),
            beat(1050, 3, PlayPose.LOOK_DOWN, S1, HOUSE),
            beat(1050, 4, PlayPose.LOOK_DOWN, S2, HOUSE),
            beat(1050, 5, PlayPose.LOOK_DOWN, S3, HOUSE)));

    /**
     * Map.of throws on duplicate keys, so two plays sharing an id fail when the class loads.
     */
    private static final Map<String, PlayScript> BY_ID = Map.of(
            THE_FOUNDING.id(), THE_FOUNDING, THE_TOWN_REVELS.id(), THE_TOWN_REVELS);

    private PlayScriptRegistry() {}

    /** The play with this id, or null. */
    public static PlayScript byId(String id) {
        // Map.of lookups throw on a null key, hence the guard; an unknown id, such as a stale
        // saved one, gives null.
        return id == null ? null : BY_ID.get(id);
    }

    /**
     * The arguments follow Beat's order: tick, slot, pose, mark, look.
     */
    private static PlayScript.Beat beat(int at, int slot, PlayPose pose, String mark, String look) {
        return new PlayScript.Beat(at, slot, pose, mark, look);
    }
}
