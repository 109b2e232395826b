/*
 * An immutable pair whose components are read as _1() and _2().
 */
package top.obnora.core.tuples;

public record Tuple2<A, B>(A _1, B _2) {
}
