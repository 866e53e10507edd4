// Stand-in for Distant Horizons' full-data LOD section (not the real class): the 64 x 64 columns of one section, each a
// top-down list of data points, as an API world generator fills them.
package com.seibel.distanthorizons.standin;

import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import java.util.List;

public final class LodSection implements IDhApiFullDataSource {
    /** Columns along one side of a section: 4 x 4 chunks. */
    public static final int WIDTH = 64;

    @SuppressWarnings("unchecked")
    private final List<DhApiTerrainDataPoint>[] columns = new List[WIDTH * WIDTH];

    @Override
    public void setApiDataPointColumn(int relX, int relZ, List<DhApiTerrainDataPoint> columnDataPoints) {
        this.columns[relZ * WIDTH + relX] = List.copyOf(columnDataPoints);
    }

    /** The column at (relX, relZ), or null while none was set. */
    public List<DhApiTerrainDataPoint> column(int relX, int relZ) {
        return this.columns[relZ * WIDTH + relX];
    }
}
