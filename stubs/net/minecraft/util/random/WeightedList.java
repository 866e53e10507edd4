// Stand-in for Minecraft's net.minecraft.util.random.WeightedList (not the real class): only what dev.mc3 calls.
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

public final class WeightedList<E> {
    private final List<Weighted<E>> items;
    private final int totalWeight;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
        long total = 0;
        for (Weighted<E> item : this.items) total += item.weight();
        if (total > Integer.MAX_VALUE) throw new IllegalArgumentException("Sum of weights must be <= " + Integer.MAX_VALUE);
        this.totalWeight = (int) total;
    }

    public static <E> WeightedList<E> of() {
        return new WeightedList<>(List.of());
    }

    public static <E> Builder<E> builder() {
        return new Builder<>();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight == 0) return Optional.empty();
        int target = random.nextInt(totalWeight);
        for (Weighted<E> item : items) {
            target -= item.weight();
            if (target < 0) return Optional.of(item.value());
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof WeightedList<?> list && items.equals(list.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return items.toString();
    }

    public static final class Builder<E> {
        private final List<Weighted<E>> items = new ArrayList<>();

        public Builder<E> add(E value, int weight) {
            items.add(new Weighted<>(value, weight));
            return this;
        }

        public WeightedList<E> build() {
            return new WeightedList<>(items);
        }
    }
}
