package dev.mc3.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;

/**
 * Pure scheduling math for the client light drain — no Minecraft types.
 *
 * <p>The drain is capped in whole columns: every update of a released column applies in the
 * same frame, and the columns nearest by squared distance are released first.
 */
final class LightDrainPlan {
    private LightDrainPlan() {
    }

    /**
     * @param <T> the queued update type
     * @param now updates to apply this frame (every update of every released column)
     * @param later updates held back
     * @param releasedColumns how many whole columns {@code now} spans
     */
    record Split<T>(List<T> now, List<T> later, int releasedColumns) {
    }

    /** Splits with a fixed column budget. */
    static <T> Split<T> split(List<T> updates,
                              ToLongFunction<T> column,
                              ToDoubleFunction<T> distanceSquared,
                              int maxColumns) {
        return split(updates, column, distanceSquared, backlog -> maxColumns);
    }

    /**
     * Splits the drained updates into whole columns: the nearest columns, up to the budget
     * {@code maxColumnsForBacklog} gives for the number of distinct columns (at least one), apply
     * now, and the rest are held back. When every column fits, all updates apply.
     *
     * @param <T> the queued update type
     */
    static <T> Split<T> split(List<T> updates,
                              ToLongFunction<T> column,
                              ToDoubleFunction<T> distanceSquared,
                              IntUnaryOperator maxColumnsForBacklog) {
        Map<Long, Double> nearest = new LinkedHashMap<>();
        for (T update : updates) {
            nearest.merge(column.applyAsLong(update), distanceSquared.applyAsDouble(update), Math::min);
        }

        int maxColumns = Math.max(1, maxColumnsForBacklog.applyAsInt(nearest.size()));
        if (nearest.size() <= maxColumns) {
            return new Split<>(updates, List.of(), nearest.size());
        }

        List<Map.Entry<Long, Double>> ranked = new ArrayList<>(nearest.entrySet());
        ranked.sort(Map.Entry.comparingByValue());
        Set<Long> chosen = new HashSet<>();
        for (int i = 0; i < maxColumns; i++) {
            chosen.add(ranked.get(i).getKey());
        }

        List<T> now = new ArrayList<>();
        List<T> later = new ArrayList<>();
        for (T update : updates) {
            (chosen.contains(column.applyAsLong(update)) ? now : later).add(update);
        }
        return new Split<>(now, later, maxColumns);
    }
}
