package com.soldelio.elves.vehicle;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared steering-and-seating helpers for the server-driven vehicles. The vehicles are steered from
 * their own {@code tick()}, reading the captain's input from
 * {@code ServerPlayer#getLastClientInput()}, and their seats are positioned manually.
 *
 * <p>Pure statics, so the same turning and seating code is shared without inheritance.
 */
public final class VehicleControl {

    private VehicleControl() {
    }

    /**
     * Turn the vehicle's yaw toward the driver's look at the given per-tick rate, writing the yaw,
     * body yaw and previous yaw so they all agree. Call from the vehicle's server {@code tick()}.
     */
    public static void steerTowardLook(Entity vehicle, float driverYaw, float maxTurnPerTick) {
        // wrapDegrees makes her take the shorter way round: from 170 toward -170 the gap is +20,
        // so she turns +4.5 to 174.5, then passes 180 and wraps to negative values.
        float newYaw = approachDegrees(vehicle.getYRot(), driverYaw, maxTurnPerTick);
        vehicle.setYRot(newYaw);
        vehicle.setYBodyRot(newYaw);
        // The previous yaw is set to the new yaw so the tick starts from a turn that already
        // agrees with the body yaw.
        vehicle.yRotO = newYaw;
        vehicle.xRotO = vehicle.getXRot();
    }

    /**
     * World position of a seat expressed in the hull's local frame (horizontal x/z rotated with the
     * vehicle's yaw, y measured above the top of its bounding box), so the crew turns with the
     * vehicle.
     */
    public static Vec3 seatPosition(Entity vehicle, Vec3 seat) {
        // The seat's y is measured above the top of the bounding box, unlike forwardSeatPosition,
        // which measures from the base.
        // Negated as the game turns a heading: local +z then points along forward = (-sin, cos).
        Vec3 horizontal = new Vec3(seat.x, 0.0, seat.z).yRot(-vehicle.getYRot() * Mth.DEG_TO_RAD);
        return new Vec3(
                vehicle.getX() + horizontal.x,
                vehicle.getY() + vehicle.getBbHeight() + seat.y,
                vehicle.getZ() + horizontal.z);
    }

    /**
     * World position of a point offset from the vehicle by {@code right} across and {@code forward}
     * along its heading, raised by {@code worldUp} above the vehicle's base.
     */
    public static Vec3 forwardSeatPosition(Entity vehicle, double right, double worldUp, double forward) {
        float rad = vehicle.getYRot() * Mth.DEG_TO_RAD;
        double sin = Mth.sin(rad);
        double cos = Mth.cos(rad);
        // forward = (-sin, cos); right = (-cos, -sin).
        double offsetX = forward * -sin + right * -cos;
        double offsetZ = forward * cos + right * -sin;
        return new Vec3(vehicle.getX() + offsetX, vehicle.getY() + worldUp, vehicle.getZ() + offsetZ);
    }

    private static float approachDegrees(float current, float target, float maxStep) {
        float delta = Mth.clamp(Mth.wrapDegrees(target - current), -maxStep, maxStep);
        return Mth.wrapDegrees(current + delta);
    }
}
