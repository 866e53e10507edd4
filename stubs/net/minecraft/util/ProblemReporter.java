// Stand-in for Minecraft's net.minecraft.util.ProblemReporter (not the real class): only what dev.mc3 calls.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    @FunctionalInterface
    interface PathElement {
        String get();
    }

    @FunctionalInterface
    interface Problem {
        String description();
    }

    /** Collects the problems reported under a path. */
    class Collector implements ProblemReporter {
        private final String path;
        private final List<String> problems;

        public Collector(PathElement root) {
            this(root.get(), new ArrayList<>());
        }

        private Collector(String path, List<String> problems) {
            this.path = path;
            this.problems = problems;
        }

        @Override
        public ProblemReporter forChild(PathElement child) {
            return new Collector(path + child.get(), problems);
        }

        @Override
        public void report(Problem problem) {
            synchronized (problems) {
                problems.add(path + ": " + problem.description());
            }
        }

        public boolean isEmpty() {
            synchronized (problems) {
                return problems.isEmpty();
            }
        }

        public String getReport() {
            synchronized (problems) {
                return String.join("\n", problems);
            }
        }
    }

    /** A collector that logs what it collected when closed. */
    class ScopedCollector extends Collector implements AutoCloseable {
        private final Logger logger;

        public ScopedCollector(PathElement root, Logger logger) {
            super(root);
            this.logger = logger;
        }

        @Override
        public void close() {
            if (!isEmpty()) logger.warn("[{}] Serialization errors:\n{}", logger.getName(), getReport());
        }
    }
}
