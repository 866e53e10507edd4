// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.LongStream;

import net.minecraft.network.FriendlyByteBuf;

import org.jspecify.annotations.Nullable;

/**
 * Plain paletted storage: a palette of distinct values (in first-seen order) and one palette
 * index per cell, cells indexed (y << bits | z) << bits | x with bits 4 for block states and 2 for
 * biomes. Network ids come from the strategy.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    /** Cell size and the id mapping used on the wire. */
    public record Strategy<T>(int sizeBits, ToIntFunction<T> idOf, IntFunction<T> byId) {
        int size() {
            return 1 << sizeBits * 3;
        }

        int index(int x, int y, int z) {
            return (y << sizeBits | z) << sizeBits | x;
        }
    }

    private final Strategy<T> strategy;
    private final T defaultValue;
    private List<T> palette = new ArrayList<>();
    private Map<T, Integer> paletteIndex = new IdentityHashMap<>();
    /** Palette index per cell; null while every cell holds the first palette entry. */
    private short @Nullable [] cells;

    public PalettedContainer(Strategy<T> strategy, T value) {
        this.strategy = strategy;
        this.defaultValue = value;
        indexOf(value);
    }

    private PalettedContainer(PalettedContainer<T> other) {
        this.strategy = other.strategy;
        this.defaultValue = other.defaultValue;
        this.palette = new ArrayList<>(other.palette);
        this.paletteIndex = new IdentityHashMap<>(other.paletteIndex);
        this.cells = other.cells == null ? null : other.cells.clone();
    }

    public Strategy<T> strategy() {
        return strategy;
    }

    private int cell(int index) {
        return cells == null ? 0 : cells[index];
    }

    private short[] writableCells() {
        if (cells == null) {
            cells = new short[strategy.size()];
        }
        return cells;
    }

    private int indexOf(T value) {
        Integer index = paletteIndex.get(value);
        if (index == null) {
            index = palette.size();
            palette.add(value);
            paletteIndex.put(value, index);
        }
        return index;
    }

    @Override
    public synchronized T get(int x, int y, int z) {
        return palette.get(cell(strategy.index(x, y, z)));
    }

    public T get(int index) {
        return palette.get(cell(index));
    }

    public synchronized T getAndSet(int x, int y, int z, T value) {
        // Both variants are identical here, and each is only synchronised. The game's checked
        // variant locks the container with a threading detector and throws when a second thread
        // reaches it at the same time.
        return getAndSetUnchecked(x, y, z, value);
    }

    public synchronized T getAndSetUnchecked(int x, int y, int z, T value) {
        int cell = strategy.index(x, y, z);
        T previous = palette.get(cell(cell));
        if (previous != value) {
            writableCells()[cell] = (short) indexOf(value);
        }
        return previous;
    }

    public synchronized void set(int x, int y, int z, T value) {
        getAndSetUnchecked(x, y, z, value);
    }

    /** No lock is kept: the stand-in synchronises each access instead. */
    public void acquire() {
    }

    public void release() {
    }

    @Override
    public synchronized void getAll(Consumer<T> consumer) {
        boolean[] seen = new boolean[palette.size()];
        for (int i = 0; i < strategy.size(); i++) {
            int cell = cell(i);
            if (!seen[cell]) {
                seen[cell] = true;
                consumer.accept(palette.get(cell));
            }
        }
    }

    /** Counts cells per value: the consumer gets each value with its count. */
    public synchronized void count(CountConsumer<T> consumer) {
        int[] counts = new int[palette.size()];
        for (int i = 0; i < strategy.size(); i++) {
            counts[cell(i)]++;
        }
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                consumer.accept(palette.get(i), counts[i]);
            }
        }
    }

    @FunctionalInterface
    public interface CountConsumer<T> {
        void accept(T value, int count);
    }

    @Override
    public synchronized boolean maybeHas(Predicate<T> predicate) {
        for (T value : palette) {
            if (predicate.test(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized int bitsPerEntry() {
        int size = palette.size();
        // Gives the fewest bits that can index the palette: 3 entries give 2 bits, and a single
        // entry gives 0. The game reports the width its storage really uses, which for block
        // states is at least 4 bits once there is more than one value.
        return size <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(size - 1);
    }

    /** Every value in cell order. */
    public synchronized List<T> values() {
        List<T> values = new ArrayList<>(strategy.size());
        for (int i = 0; i < strategy.size(); i++) {
            values.add(palette.get(cell(i)));
        }
        return values;
    }

    /** Replaces every cell with the given values, in cell order. */
    public synchronized void setAll(List<T> values) {
        if (values.size() != strategy.size()) {
            throw new IllegalArgumentException("Expected " + strategy.size() + " values, got " + values.size());
        }
        palette = new ArrayList<>();
        paletteIndex = new IdentityHashMap<>();
        cells = null;
        for (int i = 0; i < values.size(); i++) {
            int index = indexOf(values.get(i));
            if (index != 0) {
                writableCells()[i] = (short) index;
            }
        }
    }

    @Override
    public synchronized void write(FriendlyByteBuf buf) {
        // This is not the game's wire layout. The game writes a bits-per-entry byte, then the
        // palette, then the packed long array. Here it is a palette count, each id, and then one
        // VarInt per cell.
        buf.writeVarInt(palette.size());
        for (T value : palette) {
            buf.writeVarInt(strategy.idOf().applyAsInt(value));
        }
        for (int i = 0; i < strategy.size(); i++) {
            buf.writeVarInt(cell(i));
        }
    }

    public synchronized void read(FriendlyByteBuf buf) {
        int paletteSize = buf.readVarInt();
        List<T> read = new ArrayList<>(paletteSize);
        for (int i = 0; i < paletteSize; i++) {
            read.add(strategy.byId().apply(buf.readVarInt()));
        }
        List<T> values = new ArrayList<>(strategy.size());
        for (int i = 0; i < strategy.size(); i++) {
            values.add(read.get(buf.readVarInt()));
        }
        setAll(values);
    }

    /** Saved form: the palette by name and, unless single-valued, the palette indices packed into longs. */
    private record Packed(List<String> palette, Optional<long[]> data) {
    }

    /** Codec of the saved form; names that no longer resolve read as the default value. */
    public static <T> Codec<PalettedContainer<T>> codec(Strategy<T> strategy, T defaultValue,
                                                      Function<T, String> nameOf, Function<String, T> byName) {
        Codec<Packed> packed = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.listOf().fieldOf("palette").forGetter(Packed::palette),
                Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of).optionalFieldOf("data").forGetter(Packed::data)
        ).apply(instance, Packed::new));
        return packed.xmap(saved -> {
            PalettedContainer<T> container = new PalettedContainer<>(strategy, defaultValue);
            List<T> palette = new ArrayList<>();
            for (String name : saved.palette()) {
                T value = byName.apply(name);
                palette.add(value == null ? defaultValue : value);
            }
            List<T> values = new ArrayList<>(strategy.size());
            long[] data = saved.data().orElse(new long[0]);
            int bits = bitsFor(palette.size());
            int perLong = 64 / bits;
            for (int i = 0; i < strategy.size(); i++) {
                int index = data.length == 0 ? 0 : (int) (data[i / perLong] >>> (i % perLong) * bits & (1L << bits) - 1);
                values.add(index < palette.size() ? palette.get(index) : defaultValue);
            }
            container.setAll(values);
            return container;
        }, container -> {
            synchronized (container) {
                List<String> names = new ArrayList<>(container.palette.size());
                for (T value : container.palette) {
                    names.add(nameOf.apply(value));
                }
                if (names.size() == 1) {
                    return new Packed(names, Optional.empty());
                }
                // Packing uses the fewest bits, at least 1: a 5-entry palette gives 3 bits, 21
                // entries per long, and 196 longs for 4096 cells. The game's saved block states
                // use at least 4 bits per entry.
                int bits = bitsFor(names.size());
                int perLong = 64 / bits;
                long[] data = new long[(strategy.size() + perLong - 1) / perLong];
                for (int i = 0; i < strategy.size(); i++) {
                    data[i / perLong] |= (long) container.cell(i) << (i % perLong) * bits;
                }
                return new Packed(names, Optional.of(data));
            }
        });
    }

    private static int bitsFor(int paletteSize) {
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    @Override
    public synchronized PalettedContainer<T> copy() {
        return new PalettedContainer<>(this);
    }

    @Override
    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(strategy, defaultValue);
    }
}
