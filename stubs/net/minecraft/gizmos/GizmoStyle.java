// Stand-in for Minecraft's net.minecraft.gizmos.GizmoStyle (not the real class): only what dev.mc3 calls.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle strokeAndFill(int stroke, float strokeWidth, int fill) {
        return new GizmoStyle(stroke, strokeWidth, fill);
    }
}
