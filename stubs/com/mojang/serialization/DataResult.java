// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult (not the real class): only what dev.mc3 calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** Either a value or an error message (which may carry a partial value). */
public final class DataResult<R> {
    private final @Nullable R value;
    private final @Nullable Supplier<String> message;

    private DataResult(@Nullable R value, @Nullable Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<R> result() {
        return message == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return message == null ? Optional.empty() : Optional.of(new Error<>(message, Optional.ofNullable(value)));
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (message != null) return new DataResult<>(value == null ? null : function.apply(value), message);
        return success(function.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        // On an error this stub drops any partial value and never calls function, unlike
        // DataFixerUpper, whose flatMap applies function to the partial value and joins both
        // errors' messages.
        if (message != null) return new DataResult<>(null, message);
        return function.apply(value);
    }

    public DataResult<R> mapError(Function<String, String> function) {
        if (message == null) return this;
        Supplier<String> original = message;
        return new DataResult<>(value, () -> function.apply(original.get()));
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (message != null) throw exception.apply(message.get());
        return value;
    }

    @Override
    public String toString() {
        return message == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }

    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
