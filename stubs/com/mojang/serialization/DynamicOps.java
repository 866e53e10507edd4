// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps (not the real class): a plain form with
// string-keyed maps, enough for the codecs dev.mc3 and the stand-ins use.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map value, in their order. */
    DataResult<Map<String, T>> getMap(T input);

    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createInt));
    }

    default T createLongList(LongStream values) {
        return createList(values.mapToObj(this::createLong));
    }

    /**
     * An element that is not a number makes getOrThrow throw IllegalStateException out of this
     * call (getLongStream below does the same), where DataFixerUpper returns an error result
     * instead.
     */
    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(stream -> {
            int[] out = stream.mapToInt(element -> getNumberValue(element).getOrThrow().intValue()).toArray();
            return DataResult.success(IntStream.of(out));
        });
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(stream -> {
            long[] out = stream.mapToLong(element -> getNumberValue(element).getOrThrow().longValue()).toArray();
            return DataResult.success(LongStream.of(out));
        });
    }
}
