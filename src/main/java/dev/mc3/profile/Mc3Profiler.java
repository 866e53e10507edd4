/*
 * Runs at most one MC3 profiling session at a time, held in a static field that only synchronized
 * code reads or writes. start turns on Mc3Profiling and schedules a timeout on a daemon timer
 * thread. stop, the timeout and stopSilently all end the session through take. take clears the
 * field, cancels the timer and collects the snapshot under the lock, so only the first caller gets
 * the session. report then writes the JSON file and sends feedback outside the lock.
 */
package dev.mc3.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.mc3.Mc3;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.profiling.jfr.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /mc3 profile}: a timed {@link Mc3Profiling} session. Stopping it, by command, when its
 * time is up, or when the server stops, writes the session's snapshot as JSON to
 * {@code debug/profiling/mc3-<time>-<environment>.json} under the game directory, where the game's
 * own profiler writes its recordings.
 */
public final class Mc3Profiler {
    /** Folder of the reports, relative to the game directory. */
    static final Path REPORT_DIRECTORY = Path.of("debug", "profiling");

    /**
     * The pattern separates the time fields with dots, so the file name holds no colons.
     * Locale.ROOT keeps the name the same whatever the server's locale is.
     */
    private static final DateTimeFormatter FILE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss", Locale.ROOT);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * A daemon thread, so a pending timeout never keeps the JVM alive after the server exits.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mc3-profile-timer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The running session, or null when idle; read and written only inside synchronized methods.
     */
    private static @Nullable Session session;

    private Mc3Profiler() {
    }

    /** Starts a session that stops itself after {@code seconds}; 1 on success, 0 on failure. */
    public static synchronized int start(int seconds, Environment environment,
            Consumer<Component> success, Consumer<Component> failure) {
        if (session != null) {
            failure.accept(Component.literal("An MC3 profile is already running; /mc3 profile stop ends it"));
            return 0;
        }
        // A false result means profiling is already on somewhere else; the session field stays
        // null, so nothing needs undoing.
        if (!Mc3Profiling.start()) {
            failure.accept(Component.literal("MC3 profiling is already active in another session"));
            return 0;
        }
        // nanoTime gives elapsed times that do not jump when the wall clock changes.
        Session started = new Session(environment, seconds, System.nanoTime());
        session = started;
        // The timer task captures this exact session. If the session is stopped and a new one
        // started before the timer fires, take(started) no longer matches and the stale timeout
        // does nothing.
        started.timeout = TIMER.schedule(() -> onTimeout(started, success, failure), seconds, TimeUnit.SECONDS);
        success.accept(Component.literal(String.format(Locale.ROOT,
                "Started an MC3 profile for %d s; /mc3 profile stop ends it early", seconds)));
        return 1;
    }

    /** Stops the session and writes its report; 1 on success, 0 when none runs or writing fails. */
    public static int stop(Consumer<Component> success, Consumer<Component> failure) {
        // Passing null accepts whatever session is running.
        Session stopped = take(null);
        if (stopped == null) {
            failure.accept(Component.literal("No MC3 profile is running"));
            return 0;
        }
        return report(stopped, "command", success, failure);
    }

    public static synchronized int status(Consumer<Component> success) {
        Session running = session;
        if (running == null) {
            success.accept(Component.literal("No MC3 profile is running"));
            return 1;
        }
        // The snapshot may be null, which reports 0 metrics.
        Mc3Profiling.Snapshot snapshot = Mc3Profiling.snapshot();
        success.accept(Component.literal(String.format(Locale.ROOT,
                "MC3 profile running: %.1f s of %d s, %d metrics recorded",
                (System.nanoTime() - running.startedNanos) / 1.0e9, running.seconds,
                snapshot == null ? 0 : snapshot.metrics().size())));
        return 1;
    }

    /** Stops a running session without chat output (server stopping); the report is still written. */
    public static void stopSilently(String reason) {
        Session stopped = take(null);
        if (stopped != null) {
            // Empty consumers drop the chat feedback, but report still logs the outcome.
            report(stopped, reason, component -> {
            }, component -> {
            });
        }
    }

    /**
     * Runs on the timer thread, not the server thread.
     */
    private static void onTimeout(Session expected, Consumer<Component> success, Consumer<Component> failure) {
        Session stopped = take(expected);
        if (stopped == null) {
            return;
        }
        MinecraftServer server = Mc3.getCurrentServer();
        // With no current server, the report is written at once on the timer thread and the
        // feedback is dropped.
        if (server == null) {
            report(stopped, "timeout", component -> {
            }, component -> {
            });
        } else {
            // Command feedback goes out on the server thread.
            server.execute(() -> report(stopped, "timeout", success, failure));
        }
    }

    /** Ends the running session (only {@code expected}, when given) and its profiling. */
    private static synchronized @Nullable Session take(@Nullable Session expected) {
        Session running = session;
        // && binds tighter than ||. The method returns null when nothing runs, or when an expected
        // session is given and a different one is running.
        if (running == null || expected != null && running != expected) {
            return null;
        }
        session = null;
        if (running.timeout != null) {
            // cancel(false) does not interrupt the timer. When take is reached from the timeout
            // itself, that task is already running, so the cancel has no effect.
            running.timeout.cancel(false);
        }
        // The snapshot is taken while the lock is held, so no new start can begin profiling
        // between clearing the field and stopping.
        running.snapshot = Mc3Profiling.stop();
        return running;
    }

    private static int report(Session stopped, String reason, Consumer<Component> success,
            Consumer<Component> failure) {
        // Elapsed time is measured when the report is made, so a timeout report includes the wait
        // for the server thread.
        double elapsed = (System.nanoTime() - stopped.startedNanos) / 1.0e9;
        try {
            Path file = writeReport(stopped, reason);
            Mc3.LOGGER.info("MC3 profile stopped ({}) after {} s; report written to {}",
                    reason, String.format(Locale.ROOT, "%.1f", elapsed), file);
            success.accept(Component.literal(String.format(Locale.ROOT,
                    "MC3 profile stopped after %.1f s; report written to %s", elapsed, file)));
            return 1;
        } catch (IOException | RuntimeException writeFailure) {
            Mc3.LOGGER.error("Failed to write the MC3 profile report", writeFailure);
            failure.accept(Component.literal("MC3 profile stopped, but its report could not be written: "
                    + writeFailure.getMessage()));
            return 0;
        }
    }

    static Path writeReport(Session stopped, String reason) throws IOException {
        JsonObject report = new JsonObject();
        report.addProperty("environment", stopped.environment.getDescription());
        report.addProperty("stopReason", reason);
        report.addProperty("requestedSeconds", stopped.seconds);
        report.add("profile", GSON.toJsonTree(stopped.snapshot));
        Files.createDirectories(REPORT_DIRECTORY);
        String name = "mc3-" + LocalDateTime.now().format(FILE_TIME) + "-" + stopped.environment.getDescription();
        Path file = REPORT_DIRECTORY.resolve(name + ".json");
        // The timestamp has one-second resolution. For example, if mc3-<time>-<env>.json exists,
        // the method tries mc3-<time>-<env>-2.json, then -3, and so on until a free name is found.
        for (int suffix = 2; Files.exists(file); suffix++) {
            file = REPORT_DIRECTORY.resolve(name + "-" + suffix + ".json");
        }
        Files.writeString(file, GSON.toJson(report), StandardCharsets.UTF_8);
        // An absolute path, so the log line and the chat message show the full location.
        return file.toAbsolutePath();
    }

    static final class Session {
        private final Environment environment;
        private final int seconds;
        private final long startedNanos;
        /**
         * Assigned in start while the lock is held. Since take is synchronized too, it always sees
         * the timeout set.
         */
        private @Nullable ScheduledFuture<?> timeout;
        /**
         * Filled only by take from Mc3Profiling.stop; serialized as the report's "profile" entry.
         */
        private Mc3Profiling.@Nullable Snapshot snapshot;

        private Session(Environment environment, int seconds, long startedNanos) {
            this.environment = environment;
            this.seconds = seconds;
            this.startedNanos = startedNanos;
        }
    }
}
