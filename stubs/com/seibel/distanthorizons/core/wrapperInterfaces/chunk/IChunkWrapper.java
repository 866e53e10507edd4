// Stand-in for Distant Horizons core's com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper (not the
// real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.chunk;

public interface IChunkWrapper {
}
