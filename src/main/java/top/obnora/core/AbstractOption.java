package top.obnora.core;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An optional value: {@link Some} holds one, {@link None} holds none.
 */
public abstract class AbstractOption<T> {
    /**
     * Some for a non-null value, None for null.
     */
    public static <T> AbstractOption<T> apply(T value) {
        return value == null ? None.apply() : Some.apply(value);
    }

    public abstract <R> AbstractOption<R> map(Function<? super T, ? extends R> mapper);

    public abstract T getOrElse(T other);

    public abstract T getOrElse(Supplier<? extends T> other);

    public abstract T orNull();
}
