// Stand-in for the Distant Horizons API's com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator (not the real class): only what dev.mc3 calls.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

public interface IDhApiWorldGenerator extends Closeable {
    EDhApiWorldGeneratorReturnType getReturnType();

    void preGeneratorTaskStart();

    @Override
    void close();

    CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int lodPosX, int lodPosZ, byte detailLevel,
                                        IDhApiFullDataSource pooledFullDataSource,
                                        EDhApiDistantGeneratorMode generatorMode,
                                        ExecutorService worldGeneratorThreadPool,
                                        Consumer<IDhApiFullDataSource> resultConsumer);
}
