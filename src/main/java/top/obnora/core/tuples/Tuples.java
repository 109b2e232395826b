/*
 * Builds a Tuple2, the first argument becoming _1 and the second _2.
 */
package top.obnora.core.tuples;

public final class Tuples {
    private Tuples() {
    }

    public static <A, B> Tuple2<A, B> apply(A first, B second) {
        return new Tuple2<>(first, second);
    }
}
