/*
 * Holds no value, so one shared instance serves every element type. Both getOrElse overloads
 * return the fallback, and the supplier form calls its supplier on each call. map never calls its
 * mapper and returns the empty option again.
 */
package top.obnora.core;

import java.util.function.Function;
import java.util.function.Supplier;

public final class None<T> extends AbstractOption<T> {
    private static final None<?> INSTANCE = new None<>();

    private None() {
    }

    @SuppressWarnings("unchecked")
    public static <T> None<T> apply() {
        // The unchecked cast is sound because the instance holds no value of any type.
        return (None<T>) INSTANCE;
    }

    @Override
    public <R> AbstractOption<R> map(Function<? super T, ? extends R> mapper) {
        return apply();
    }

    @Override
    public T getOrElse(T other) {
        return other;
    }

    @Override
    public T getOrElse(Supplier<? extends T> other) {
        return other.get();
    }

    @Override
    public T orNull() {
        return null;
    }

    @Override
    public String toString() {
        return "None";
    }
}
