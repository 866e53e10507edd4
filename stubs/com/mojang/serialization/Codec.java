// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (not the real class): only what dev.mc3 and the
// stand-ins call. Decodes and encodes for real through any DynamicOps (JSON, NBT).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.LongStream;

import com.mojang.datafixers.util.Pair;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return self.parse(ops, value).mapError(error -> name + ": " + error);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return self.encodeStart(ops, input).map(value -> {
                    prefix.put(name, value);
                    return prefix;
                });
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::of).mapError(error -> name + ": " + error);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> prefix) {
                if (input.isEmpty()) return DataResult.success(prefix);
                return self.encodeStart(ops, input.get()).map(value -> {
                    prefix.put(name, value);
                    return prefix;
                });
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
                value -> value.equals(defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(value -> DataResult.success(to.apply(value)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair ->
                        to.apply(pair.getFirst()).map(value -> Pair.of((S) value, pair.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        // The check runs only when decoding; DataFixerUpper's validate applies it on encode as
        // well.
        return comapFlatMap(check, Function.identity());
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator) {
                        DataResult<A> decoded = element.parse(ops, item);
                        if (decoded.isError()) {
                            int index = out.size();
                            return DataResult.<Pair<List<A>, T>>error(
                                    () -> "element " + index + ": " + decoded.error().orElseThrow().message());
                        }
                        out.add(decoded.result().orElseThrow());
                    }
                    return DataResult.success(Pair.of(List.copyOf(out), input));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>(input.size());
                for (A item : input) {
                    DataResult<T> encoded = element.encodeStart(ops, item);
                    if (encoded.isError()) return encoded;
                    out.add(encoded.result().orElseThrow());
                }
                // Returns a fresh list and ignores prefix; DataFixerUpper's list codec appends its
                // elements to the prefix.
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }

    /** A map of any keys that code as strings, written as one object. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> entry : entries.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(entry.getKey()));
                        DataResult<V> value = valueCodec.parse(ops, entry.getValue());
                        if (key.isError()) return DataResult.<Pair<Map<K, V>, T>>error(key.error().orElseThrow()::message);
                        if (value.isError()) {
                            return DataResult.<Pair<Map<K, V>, T>>error(
                                    () -> entry.getKey() + ": " + value.error().orElseThrow().message());
                        }
                        out.put(key.result().orElseThrow(), value.result().orElseThrow());
                    }
                    return DataResult.success(Pair.of(java.util.Collections.unmodifiableMap(out), input));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, entry.getValue());
                    if (key.isError()) return DataResult.error(key.error().orElseThrow()::message);
                    if (value.isError()) return value;
                    out.put(key.result().orElseThrow(), value.result().orElseThrow());
                }
                // Ignores prefix; DataFixerUpper's map codec merges its entries into the prefix.
                return DataResult.success(ops.createMap(out));
            }
        };
    }

    /**
     * A codec for a family of types told apart by the value under {@code typeKey}; each type's own fields sit
     * beside it in the same map.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> typeCodec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T typeValue = map.get(typeKey);
                    if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + map.keySet());
                    return typeCodec.parse(ops, typeValue).flatMap(kind -> {
                        Map<String, T> rest = new LinkedHashMap<>(map);
                        rest.remove(typeKey);
                        return codec.apply(kind).decode(ops, rest).map(value -> Pair.of((E) value, input));
                    });
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A kind = type.apply(input);
                MapCodec<E> valueCodec = (MapCodec<E>) codec.apply(kind);
                return typeCodec.encodeStart(ops, kind).flatMap(typeValue -> {
                    Map<String, T> out = new LinkedHashMap<>();
                    out.put(typeKey, typeValue);
                    // The prefix is ignored here; DataFixerUpper's dispatch codec merges the
                    // fields into it.
                    return valueCodec.encode(input, ops, out).map(ops::createMap);
                });
            }
        };
    }

    private static <A> Codec<A> primitive(String name, Function<Number, A> fromNumber,
                                          java.util.function.BiFunction<DynamicOps<?>, A, Object> create) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(number -> Pair.of(fromNumber.apply(number), input));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored here and in the BOOL, STRING and LONG_STREAM encoders;
                // DataFixerUpper merges the value into the prefix through mergeToPrimitive, which
                // fails when the prefix is not empty.
                return DataResult.success((T) create.apply(ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    Codec<Integer> INT = primitive("Int", Number::intValue, (ops, value) -> ops.createInt(value));
    Codec<Double> DOUBLE = primitive("Double", Number::doubleValue, (ops, value) -> ops.createDouble(value));

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(value -> Pair.of(value, input));
        }

        @Override
        public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createBoolean(input));
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(value -> Pair.of(value, input));
        }

        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input));
        }
    };

    Codec<LongStream> LONG_STREAM = new Codec<>() {
        @Override
        public <T> DataResult<Pair<LongStream, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getLongStream(input).map(value -> Pair.of(value, input));
        }

        @Override
        public <T> DataResult<T> encode(LongStream input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createLongList(input));
        }
    };
}
