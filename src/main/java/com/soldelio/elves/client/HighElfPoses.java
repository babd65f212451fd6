package com.soldelio.elves.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;

/** Shared high-elf posture helpers that adjust a HumanoidModel in place. */
public final class HighElfPoses {
    private HighElfPoses() {}

    /** Forward incline of body, head and arms by {@code angleRad} about the X (pitch) axis,
     *  shifting the parts so they turn about a pivot near the hips while the legs stay put.
     *  Additive via +=. No-op for {@code angleRad <= 0}. */
    public static void inclineUpperBody(HumanoidModel<?> model, float angleRad) {
        // Zero or negative angles are ignored, so no backward lean is possible.
        if (angleRad <= 0.0F) return;
        float sin = Mth.sin(angleRad);
        float cos = Mth.cos(angleRad);
        // For example, at 0.5236 rad (30°) sin=0.5 and cos≈0.866, so body y rises by about 1.61
        // and z moves 6 px forward.
        float bodyY = 12.0F * (1.0F - cos), bodyZ = 12.0F * sin; // rotate about the pivot ~12 px away
        float headY = 12.0F * (1.0F - cos), headZ = 12.0F * sin; // head follows the body pivot
        float armY = 10.0F * (1.0F - cos), armZ = 10.0F * sin;   // arms use a 10 px radius
        // These offsets add to the current pose, so a second call in the same pose setup doubles
        // the lean.
        model.body.xRot += angleRad; model.body.y += bodyY; model.body.z -= bodyZ;
        model.head.xRot += angleRad; model.head.y += headY; model.head.z -= headZ;
        model.leftArm.xRot += angleRad; model.leftArm.y += armY; model.leftArm.z -= armZ;
        model.rightArm.xRot += angleRad; model.rightArm.y += armY; model.rightArm.z -= armZ;
    }
}
