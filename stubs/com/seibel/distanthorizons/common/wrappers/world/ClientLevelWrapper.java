// Stand-in for Distant Horizons' com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper (not the real
// class): a client level as Distant Horizons sees it, with the height range its LODs are shown in.
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientLevelWrapper implements ILevelWrapper {
    private final ClientLevel level;

    public ClientLevelWrapper(ClientLevel level) {
        this.level = level;
    }

    @Override
    public Object getWrappedMcObject() {
        return this.level;
    }

    /** Lowest block Y the LODs are shown at; data points' heights count up from here. */
    public int getMinHeight() {
        return this.level.getMinY();
    }

    /** How many blocks high the LODs reach above {@link #getMinHeight}. */
    public int getMaxHeight() {
        return this.level.getHeight();
    }
}
