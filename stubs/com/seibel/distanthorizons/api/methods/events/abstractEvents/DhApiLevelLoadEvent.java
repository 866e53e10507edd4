// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiLevelLoadEvent implements IDhApiEvent<DhApiLevelLoadEvent.EventParam> {
    public abstract void onLevelLoad(DhApiEventParam<EventParam> input);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> input) {
        onLevelLoad(input);
    }

    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;

        public EventParam(IDhApiLevelWrapper levelWrapper) {
            this.levelWrapper = levelWrapper;
        }
    }
}
