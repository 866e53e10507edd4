// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.objects.data;

import java.util.List;

public interface IDhApiFullDataSource {
    void setApiDataPointColumn(int relX, int relZ, List<DhApiTerrainDataPoint> columnDataPoints);
}
