// Stand-in for Minecraft's net.minecraft.TracingExecutor (not the real class): the background pool behind
// Util.backgroundExecutor().
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class TracingExecutor implements Executor {
    private final ExecutorService service;

    public TracingExecutor(ExecutorService service) {
        this.service = service;
    }

    /** The same pool, for tasks of the named kind. */
    public Executor forName(String name) {
        return service::execute;
    }

    @Override
    public void execute(Runnable task) {
        service.execute(task);
    }
}
