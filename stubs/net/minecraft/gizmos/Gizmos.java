// Stand-in for Minecraft's net.minecraft.gizmos.Gizmos (not the real class): only what dev.mc3 calls. Nothing is
// rendered; a submitted shape is dropped.
package net.minecraft.gizmos;

import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private Gizmos() {
    }

    public static void rect(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, GizmoStyle style) {
    }
}
