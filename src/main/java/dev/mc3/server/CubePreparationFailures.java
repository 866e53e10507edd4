package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.io.UncheckedIOException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Preparation failures of one sender. A failure caused by the environment (a rejected or timed-out
 * task, an interrupt, I/O, memory) is transient and the cube is retried; any other failure repeats
 * on every attempt, so it is terminal and blocks the cube until it leaves the pending set
 * ({@link #prune}). A cube that fails terminally again after such a prune is reported as a
 * repeated terminal failure. Failures recorded against an older {@link #epoch()} (before the last
 * {@link #clear()}) are stale and ignored.
 *
 * <p>Thread-safe: {@link #record} runs on the threads completing preparations, the rest on the
 * server thread.</p>
 */
final class CubePreparationFailures {

    enum Disposition {
        /** Retry allowed; the cube is not blocked. */
        TRANSIENT,
        /** First terminal failure of the cube: it is blocked. */
        TERMINAL_FIRST,
        /** The cube failed terminally before and has failed terminally again: it is blocked again. */
        TERMINAL_REPEATED,
        /** The failure belongs to an epoch before the last clear and is ignored. */
        STALE
    }

    private final Set<CubePos> blocked = new HashSet<>();
    /** Cubes that have failed terminally at least once in this epoch, blocked or pruned since. */
    private final Set<CubePos> failedTerminally = new HashSet<>();
    private long epoch;

    synchronized Disposition record(CubePos cube, Throwable failure, long preparationEpoch) {
        if (preparationEpoch != this.epoch) {
            return Disposition.STALE;
        }
        if (isTransient(failure)) {
            return Disposition.TRANSIENT;
        }
        this.blocked.add(cube);
        return this.failedTerminally.add(cube) ? Disposition.TERMINAL_FIRST : Disposition.TERMINAL_REPEATED;
    }

    synchronized boolean blocks(CubePos cube) {
        return this.blocked.contains(cube);
    }

    synchronized long epoch() {
        return this.epoch;
    }

    synchronized int terminalCount() {
        return this.blocked.size();
    }

    /** Unblocks cubes that are no longer pending, so demanding them again retries them. */
    synchronized void prune(Set<CubePos> pending) {
        this.blocked.retainAll(pending);
    }

    /** Forgets every failure and starts a new epoch. */
    synchronized void clear() {
        this.blocked.clear();
        this.failedTerminally.clear();
        this.epoch++;
    }

    static boolean isTransient(Throwable failure) {
        Throwable current = failure;
        for (int depth = 0; current != null && depth < 32; depth++) {
            if (current instanceof RejectedExecutionException
                    || current instanceof TimeoutException
                    || current instanceof InterruptedException
                    || current instanceof IOException
                    || current instanceof UncheckedIOException
                    || current instanceof VirtualMachineError) {
                return true;
            }
            Throwable cause = current.getCause();
            if (cause == current) {
                break;
            }
            current = cause;
        }
        return false;
    }
}
