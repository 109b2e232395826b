/*
 * Static helpers for RowMapper code: they read a column into an option only when it is non-null or
 * present in the result set, and convert a stored cent amount to a two-decimal BigDecimal.
 */
package top.obnora.jdbc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

import top.obnora.core.AbstractOption;
import top.obnora.core.None;
import top.obnora.core.Some;
import top.obnora.core.util.ObjectUtil;

public abstract class AbstractMapperSupport {
    /**
     * 允许为null数据的映射器提取方法
     *
     * @param columnName 字段名称
     * @param mapper     映射器
     * @param rs         数据
     * @param rowNum     记录数
     * @param <T>        结果
     * @return 数据
     * @throws SQLException
     */
    protected static <T> AbstractOption<T> nullable(String columnName, RowMapper<T> mapper, ResultSet rs, int rowNum) throws SQLException {
        // Nullness is tested through getString, and only a non-null column runs the mapper; the
        // mapper receives the whole row, not just this column.
        if (ObjectUtil.isNull(rs.getString(columnName))) {
            return None.apply();
        }
        return Some.apply(mapper.mapRow(rs, rowNum));
    }

    protected static <T> AbstractOption<T> ifExist(String columnName, RowMapper<T> mapper, ResultSet rs, int rowNum) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int numCol = meta.getColumnCount();

        for (int i = 1; i <= numCol; i++) {
            // Matches metadata column names ignoring case, so a missing column gives None instead
            // of an SQLException.
            if (meta.getColumnName(i).equalsIgnoreCase(columnName)) {
                return nullable(columnName, mapper, rs, rowNum);
            }
        }
        return None.apply();
    }

    protected static BigDecimal bigDecimalChange(String columnName, ResultSet rs) throws SQLException {
        // SQL NULL reads as 0 from getLong and gives 0.00. For example, 12345 becomes 123.45, and
        // scale 2 with HALF_UP always keeps two decimals.
        return new BigDecimal(rs.getLong(columnName)).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
    }

}
