package dev.mc3.server;

/**
 * Terrain-pipeline statistics; currently the pristine terrain cache summary.
 */
public final class TerrainStats {
	private TerrainStats() {}

	public static String summary() {
		return PristineTerrainCache.statsSummary();
	}
}
