// Stand-in for Minecraft's rotation axis helper (host not available here): builds joml rotations
// about the positive Z and Y axes from an angle in degrees.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** Rotation about +Z (the screen-plane rotation of GUI drawing). */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);
    /** Rotation about +Y. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);

    /** Rotation by an angle in radians. */
    Quaternionf m_252961_(float radians);

    /** Rotation by an angle in degrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
