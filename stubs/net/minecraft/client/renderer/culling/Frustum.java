// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum (not the real class): only what dev.mc3 calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/**
 * The camera's view volume, kept as a cone: apex at the camera, axis along the view direction,
 * half-angle covering the field of view, cut at the far distance.
 */
public class Frustum {
    private final double camX;
    private final double camY;
    private final double camZ;
    private final double dirX;
    private final double dirY;
    private final double dirZ;
    private final double halfAngle;
    private final double farDistance;

    /** yRot/xRot in degrees as entities keep them; fov is the full vertical field of view in degrees. */
    public Frustum(double camX, double camY, double camZ, float yRot, float xRot, float fovDegrees, double farDistance) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        this.dirX = -Math.sin(yaw) * Math.cos(pitch);
        this.dirY = -Math.sin(pitch);
        this.dirZ = Math.cos(yaw) * Math.cos(pitch);
        // The window is wider than tall: the cone covers the diagonal of a 16:9 view.
        double halfVertical = Math.toRadians(fovDegrees) / 2.0;
        this.halfAngle = Math.atan(Math.tan(halfVertical) * Math.hypot(16.0 / 9.0, 1.0));
        this.farDistance = farDistance;
    }

    public boolean isVisible(AABB box) {
        if (this.camX >= box.minX && this.camX <= box.maxX && this.camY >= box.minY && this.camY <= box.maxY
                && this.camZ >= box.minZ && this.camZ <= box.maxZ) {
            return true;
        }
        // Bounding sphere of the box against the cone.
        double cx = (box.minX + box.maxX) / 2.0 - this.camX;
        double cy = (box.minY + box.maxY) / 2.0 - this.camY;
        double cz = (box.minZ + box.maxZ) / 2.0 - this.camZ;
        double sx = box.maxX - box.minX;
        double sy = box.maxY - box.minY;
        double sz = box.maxZ - box.minZ;
        double radius = Math.sqrt(sx * sx + sy * sy + sz * sz) / 2.0;
        double distance = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (distance <= radius) {
            return true;
        }
        if (distance - radius > this.farDistance) {
            return false;
        }
        double cos = (cx * this.dirX + cy * this.dirY + cz * this.dirZ) / distance;
        double angle = Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
        return angle - Math.asin(radius / distance) <= this.halfAngle;
    }
}
