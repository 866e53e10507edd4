package dev.mc3.profile;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

/**
 * Backend of {@link IdleClockTrace}: one bounded queue drained by one daemon
 * thread which appends lines to the side's CSV file and flushes after each
 * batch. A full queue drops the line and the count is written later as a
 * {@code drop,<count>} line, so producers never block on the writer.
 *
 * <p>Package-private and constructible with an arbitrary queue capacity for
 * tests.
 */
final class IdleClockTraceWriter {
    static final int SERVER = 0;
    static final int CLIENT = 1;

    private static final String[] SUFFIX = {"-server.csv", "-client.csv"};

    /** Bound of the producer queue (lines). */
    static final int DEFAULT_CAPACITY = 8192;

    /** Lines appended per wake-up at most before the next flush. */
    private static final int MAX_DRAIN_BATCH = 512;

    private final ArrayBlockingQueue<Line> queue;
    private final LongAdder[] dropped = {new LongAdder(), new LongAdder()};
    private final long[] reportedDrops = new long[2];
    private final BufferedWriter[] files = new BufferedWriter[2];
    private final boolean[] dirty = new boolean[2];
    private final String prefix;
    /** Optional first line of every file; null = none. */
    private final String openLine;
    private final Thread worker;
    private volatile boolean stop;

    /** Test hooks for pausing the consumer. */
    volatile boolean consumerPausedForTest;
    private volatile boolean consumerPausedAck;

    /** Test hook: stop the consumer at the top of its loop and block until
     *  that iteration is reached; the consumer then cannot dequeue until
     *  {@code consumerPausedForTest} is cleared. */
    void pauseConsumerForTest() {
        consumerPausedForTest = true;
        while (!consumerPausedAck) {
            Thread.onSpinWait();
        }
    }

    private static final class Line {
        final int target;
        final String text;

        Line(int target, String text) {
            this.target = target;
            this.text = text;
        }
    }

    IdleClockTraceWriter(String prefix) {
        this(prefix, DEFAULT_CAPACITY, null);
    }

    IdleClockTraceWriter(String prefix, String openLine) {
        this(prefix, DEFAULT_CAPACITY, openLine);
    }

    IdleClockTraceWriter(String prefix, int capacity, String openLine) {
        this.prefix = prefix;
        this.openLine = openLine;
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.worker = new Thread(this::run, "mc3-idle-clock-trace-writer");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    /** Enqueues a line for {@code target}; drops (and counts) it when the
     *  queue is full. Never blocks. */
    void write(int target, String line) {
        if (!queue.offer(new Line(target, line))) {
            dropped[target].increment();
        }
    }

    /** Lines dropped since startup for {@code target}. */
    long droppedCount(int target) {
        return dropped[target].sum();
    }

    /** Stops the worker after it drains the queue (bounded join), flushing
     *  and closing the files. Called from the shutdown hook. */
    void close(long drainMillis) {
        stop = true;
        try {
            worker.join(drainMillis);
        } catch (InterruptedException e) {
            // Best effort: if the join is cut short, the tail of the queue may be lost.
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        while (!stop || !queue.isEmpty()) {
            if (consumerPausedForTest) { // test hook, see pauseConsumerForTest()
                consumerPausedAck = true;
                Thread.onSpinWait();
                continue;
            }
            consumerPausedAck = false;
            Line first = null;
            try {
                first = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (first == null) {
                flushAndReportDrops();
                continue;
            }
            append(first);
            // Bounded batch: drain what is already here, then flush and pick
            // up the remainder in the next round.
            List<Line> rest = new ArrayList<>();
            queue.drainTo(rest, MAX_DRAIN_BATCH - 1);
            for (Line line : rest) {
                append(line);
            }
            flushAndReportDrops();
        }
        flushAndReportDrops();
        closeFiles();
    }

    private void append(Line line) {
        if (files[line.target] == null && !open(line.target)) {
            return; // could not open the file: this line is lost
        }
        try {
            files[line.target].write(line.text);
            files[line.target].newLine();
            dirty[line.target] = true;
        } catch (IOException e) {
            closeTarget(line.target);
        }
    }

    private boolean open(int target) {
        try {
            files[target] = Files.newBufferedWriter(
                    Path.of(prefix + SUFFIX[target]),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (openLine != null) {
                files[target].write(openLine);
                files[target].newLine();
                dirty[target] = true;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void flushAndReportDrops() {
        for (int target = 0; target <= CLIENT; target++) {
            long droppedNow = dropped[target].sum();
            if (droppedNow > reportedDrops[target] && files[target] != null) {
                String line = "drop," + (droppedNow - reportedDrops[target]);
                try {
                    files[target].write(line);
                    files[target].newLine();
                    dirty[target] = true;
                    reportedDrops[target] = droppedNow;
                } catch (IOException e) {
                    closeTarget(target);
                }
            }
            if (files[target] != null && dirty[target]) {
                try {
                    files[target].flush();
                    dirty[target] = false;
                } catch (IOException e) {
                    closeTarget(target);
                }
            }
        }
    }

    private void closeTarget(int target) {
        if (files[target] == null) {
            return;
        }
        try {
            files[target].close();
        } catch (IOException ignored) {
            // Nothing more to do for this side; the other side keeps writing.
        }
        files[target] = null;
        dirty[target] = false;
    }

    private void closeFiles() {
        for (int target = 0; target <= CLIENT; target++) {
            if (files[target] != null && dirty[target]) {
                try {
                    files[target].flush();
                } catch (IOException ignored) {
                    // Best effort at shutdown; the close below may still succeed.
                }
            }
            closeTarget(target);
        }
    }
}
