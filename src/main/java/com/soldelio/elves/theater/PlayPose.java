package com.soldelio.elves.theater;

/** How an actor holds a beat on its mark (see {@code PerformGoal}). */
public enum PlayPose {
    FACE_AUDIENCE,
    FACE_PARTNER,
    GESTURE,
    LOOK_UP,
    LOOK_DOWN,
    KNEEL_SUB,
    /** Cross the stage to the beat's mark. */
    CROSS_TO,
    /** Leave the stage for the wing. */
    EXIT_WING
}
