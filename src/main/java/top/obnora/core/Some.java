/*
 * Holds one value that getOrElse and orNull return as is, ignoring the fallback, so a supplier
 * passed to getOrElse is never called. Equality compares the held value, which the test's
 * assertEquals on Some results relies on.
 */
package top.obnora.core;

import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor(staticName = "apply")
public final class Some<T> extends AbstractOption<T> {
    private final T value;

    @Override
    public <R> AbstractOption<R> map(Function<? super T, ? extends R> mapper) {
        return Some.apply(mapper.apply(value));
    }

    @Override
    public T getOrElse(T other) {
        return value;
    }

    @Override
    public T getOrElse(Supplier<? extends T> other) {
        return value;
    }

    @Override
    public T orNull() {
        return value;
    }
}
