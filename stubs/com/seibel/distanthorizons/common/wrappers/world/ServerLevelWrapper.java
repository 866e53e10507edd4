// Stand-in for Distant Horizons' com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper (not the real
// class): a server level as Distant Horizons sees it, with the height range its LODs cover.
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.server.level.ServerLevel;

public class ServerLevelWrapper implements ILevelWrapper {
    private final ServerLevel level;

    public ServerLevelWrapper(ServerLevel level) {
        this.level = level;
    }

    @Override
    public Object getWrappedMcObject() {
        return this.level;
    }

    /** Lowest block Y of the LODs; data points' heights count up from here. */
    public int getMinHeight() {
        return this.level.getMinY();
    }

    /** How many blocks high the LODs reach above {@link #getMinHeight}. */
    public int getMaxHeight() {
        return this.level.getHeight();
    }
}
