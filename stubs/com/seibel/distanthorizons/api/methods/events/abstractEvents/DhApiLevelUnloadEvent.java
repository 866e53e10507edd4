// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiLevelUnloadEvent implements IDhApiEvent<DhApiLevelUnloadEvent.EventParam> {
    public abstract void onLevelUnload(DhApiEventParam<EventParam> input);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> input) {
        onLevelUnload(input);
    }

    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;

        public EventParam(IDhApiLevelWrapper levelWrapper) {
            this.levelWrapper = levelWrapper;
        }
    }
}
