// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: only what the mod uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;

/**
 * A stack of poses. The stand-in draws nothing, so a pose is only a translation: rotations are
 * not tracked.
 */
public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[3]);
    }

    /** Saves the current pose; {@link #popPose()} restores it. */
    public void pushPose() {
        poses.push(poses.peek().clone());
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.pop();
    }

    /** Moves the current pose by (x, y, z) blocks. */
    public void translate(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[0] += x;
        pose[1] += y;
        pose[2] += z;
    }

    /** Turns the current pose; not tracked, as nothing is drawn. */
    public void mulPose(Quaternionf rotation) {
    }

    /** Scales the current pose; not tracked, as nothing is drawn. */
    public void scale(float x, float y, float z) {
    }
}
