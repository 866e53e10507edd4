package dev.mc3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Confines the worldgen worker pools to a configured list of CPUs.
 *
 * Linux only: threads are confined through {@code taskset -pc <mask> <tid>}, with the thread
 * id resolved from {@code /proc/thread-self}, once when each pinned worker thread starts.
 * Without a mask the setting is inert; where {@code /proc/thread-self} is missing it logs a
 * single line and stays inert.
 *
 * The mask comes from the {@code MC3_WORKER_AFFINITY} environment variable or, failing that,
 * the {@code worldgenWorkerAffinity} config field, in the CPU-list syntax accepted by
 * {@link #parseCpuSet}. {@link #menuPresets} builds ready mask strings.
 */
public final class WorldgenWorkerAffinity
{
    /** Environment variable that overrides the configured mask. */
    static final String LEGACY_ENVIRONMENT_VARIABLE = "MC3_WORKER_AFFINITY";

    private static final int MAX_CPU = 1024;
    private static final AtomicBoolean APPLIER_AVAILABLE = new AtomicBoolean(true);
    private static final AtomicBoolean FIRST_APPLICATION_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean INVALID_MASK_WARNED = new AtomicBoolean();

    private WorldgenWorkerAffinity()
    {
    }

    /**
     * Effective mask: env var wins (debug override), then config. Null means unpinned.
     */
    public static String configuredMask()
    {
        String legacy = System.getenv(LEGACY_ENVIRONMENT_VARIABLE);
        if (legacy != null && !legacy.isBlank())
        {
            return legacy.trim();
        }

        String configured = Mc3Config.get().worldgenWorkerAffinity;
        return configured != null && !configured.isBlank() ? configured.trim() : null;
    }

    /**
     * Parses a taskset-style CPU list: comma-separated ids or inclusive ranges
     * ({@code "2-15"}, {@code "0,4,8-11"}). Null when the string is not such a list.
     */
    public static int[] parseCpuSet(String mask)
    {
        if (mask == null || mask.isBlank())
        {
            return null;
        }

        List<Integer> cpus = new ArrayList<>();
        for (String part : mask.trim().split(","))
        {
            int dash = part.indexOf('-');
            try
            {
                if (dash < 0)
                {
                    if (!appendCpu(cpus, Integer.parseInt(part.trim())))
                    {
                        return null;
                    }
                }
                else
                {
                    int first = Integer.parseInt(part.substring(0, dash).trim());
                    int last = Integer.parseInt(part.substring(dash + 1).trim());
                    if (first < 0 || last < first || last >= MAX_CPU)
                    {
                        return null;
                    }
                    for (int cpu = first; cpu <= last; cpu++)
                    {
                        if (!appendCpu(cpus, cpu))
                        {
                            return null;
                        }
                    }
                }
            }
            catch (NumberFormatException ignored)
            {
                return null;
            }
        }

        if (cpus.isEmpty())
        {
            return null;
        }

        int[] resolved = cpus.stream().mapToInt(Integer::intValue).toArray();
        Arrays.sort(resolved);
        return resolved;
    }

    private static boolean appendCpu(List<Integer> cpus, int cpu)
    {
        if (cpu < 0 || cpu >= MAX_CPU)
        {
            return false;
        }

        // A CPU listed twice makes the list invalid.
        if (cpus.contains(cpu))
        {
            return false;
        }
        cpus.add(cpu);
        return true;
    }

    /** Mask presets that leave the first 2 or 4 CPUs free, where the host has enough. */
    public static List<String> menuPresets(int availableProcessors)
    {
        List<String> presets = new ArrayList<>();
        for (int reserved : new int[]{2, 4})
        {
            if (reserved <= availableProcessors - 1)
            {
                presets.add(reserved + "-" + (availableProcessors - 1));
            }
        }
        return presets;
    }

    /** Confines the current worker thread to {@link #configuredMask()}. Inert without a mask. */
    public static void applyToCurrentThread()
    {
        String mask = configuredMask();
        if (mask == null || !APPLIER_AVAILABLE.get())
        {
            return;
        }

        if (parseCpuSet(mask) == null)
        {
            if (INVALID_MASK_WARNED.compareAndSet(false, true))
            {
                Mc3.LOGGER.warn("Worldgen worker affinity mask '{}' is not a valid CPU list — no affinity applied", mask);
            }
            return;
        }

        if (!Files.exists(Path.of("/proc/thread-self")))
        {
            if (APPLIER_AVAILABLE.compareAndSet(true, false))
            {
                Mc3.LOGGER.info("Worldgen worker affinity: /proc is unavailable on this platform — ignored");
            }
            return;
        }

        try
        {
            // /proc/thread-self links to /proc/<pid>/task/<tid>; the last element of its real
            // path is the thread id handed to taskset.
            String threadId = Path.of("/proc/thread-self").toRealPath().getFileName().toString();
            Process process = new ProcessBuilder("taskset", "-pc", mask, threadId)
                    .redirectErrorStream(true)
                    .start();
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            if (!finished)
            {
                process.destroyForcibly();
            }

            if (finished && process.exitValue() == 0)
            {
                if (FIRST_APPLICATION_LOGGED.compareAndSet(false, true))
                {
                    Mc3.LOGGER.info("Worldgen worker affinity applied: worker thread {} pinned off CPUs '{}' (docs/FAST_SAVES.md sibling setting)",
                            threadId, mask);
                }
                else
                {
                    Mc3.LOGGER.debug("Worldgen worker affinity applied: worker thread {} pinned off CPUs '{}'", threadId, mask);
                }
            }
            else if (APPLIER_AVAILABLE.compareAndSet(true, false))
            {
                Mc3.LOGGER.warn("Worldgen worker affinity: taskset rejected mask '{}' (exit {}) — disabling for this session; the mask may not fit this host's CPU numbering",
                        mask, finished ? process.exitValue() : "timeout");
            }
        }
        catch (IOException | InterruptedException exception)
        {
            if (exception instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            if (APPLIER_AVAILABLE.compareAndSet(true, false))
            {
                Mc3.LOGGER.warn("Worldgen worker affinity: taskset is unavailable — disabling for this session", exception);
            }
        }
    }

    /** Wraps a task so it applies the CPU affinity to its thread before running. */
    public static Runnable pinned(Runnable runnable)
    {
        return () -> {
            applyToCurrentThread();
            runnable.run();
        };
    }
}
