/*
 * Maps a parameter source, value and column name to a string.
 */
package top.obnora.jdbc;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

@FunctionalInterface
public interface SearchConditionFunction {
    String apply(MapSqlParameterSource source, Object value, String column);
}
