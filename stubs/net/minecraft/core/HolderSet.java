// Stand-in for Minecraft's net.minecraft.core.HolderSet (not the real class): only what dev.mc3 calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    boolean contains(Holder<T> holder);

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> contents = List.copyOf(holders);
        return new HolderSet<>() {
            @Override
            public Stream<Holder<T>> stream() {
                return contents.stream();
            }

            @Override
            public int size() {
                return contents.size();
            }

            @Override
            public boolean contains(Holder<T> holder) {
                return contents.contains(holder);
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                return contents.iterator();
            }
        };
    }
}
