/*
 * MySQL variant of AbstractJDBCSupport that adds paging and nullable-equality helpers. Each paged
 * overload adds offset and size parameters and runs the statement with a LIMIT clause appended. It
 * then counts all matching rows by wrapping the unpaged statement in a derived table and returns
 * both in a PaginationData. It also makes generated-key inserts request only the ID column.
 */
package top.obnora.jdbc;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import top.obnora.core.AbstractOption;
import top.obnora.core.None;
import top.obnora.core.Some;
import top.obnora.core.util.StringUtil;
import top.obnora.repository.PaginationData;
import top.obnora.repository.PaginationForm;

@Slf4j
@SuppressWarnings("unused")
public class MysqlJDBCSupport extends AbstractJDBCSupport {
    protected MysqlJDBCSupport(JdbcTemplate db, NamedParameterJdbcTemplate namedDB) {
        super(db, namedDB);
    }

    private String paginate(String sql) {
        // Uses MySQL's 'LIMIT offset,count' form: DROP_ is the number of rows skipped and _TAKE
        // the page size. The sql must not already end in a LIMIT clause or a semicolon.
        return sql + " LIMIT :DROP_,:_TAKE";
    }

    /**
     * 获取分页数据
     *
     * @param sql    查询数据的sql语句
     * @param mapper 映射器
     * @return 一个分页数据实体
     */
    protected <T> PaginationData<T> paged(@Language("SQL") String sql, RowMapper<T> mapper, MapSqlParameterSource params, PaginationForm form) {
        // These entries are added to the caller's params and stay there; they also go to the count
        // query, which does not reference them.
        params.addValue("DROP_", form.getDrop());
        params.addValue("_TAKE", form.getTake());

        // Counts over the unpaged sql, so the total ignores the LIMIT. For example, 45 matching
        // rows with drop 40 and take 20 give 5 rows and a count of 45.
        String countSql = "select count(0) from (" + sql + ") tmp";

        List<T> data = list(paginate(sql), mapper, params);

        // count(0) over a derived table always returns one row, so object's no-row exception does
        // not arise here.
        long count = object(countSql, Long.class, params);
        return new PaginationData<>(count, data);
    }

    /**
     * 获取分页数据
     *
     * @param sql    查询数据的sql语句
     * @param mapper 映射器
     * @param form   分页表单
     * @param <T>    数据实体
     * @return 一个分页数据实体
     */
    protected <T> PaginationData<T> paged(@Language("SQL") String sql, RowMapper<T> mapper, PaginationForm form) {
        return paged(sql, mapper, new MapSqlParameterSource(), form);
    }

    /**
     * 获取分页数据
     *
     * @param sql    查询数据的sql语句
     * @param rse    数据映射器提取器
     * @param params 参数列表
     * @param form   表单数据
     * @param <T>    数据类型
     * @return 分页数据
     */
    protected <T> PaginationData<T> paged(@Language("SQL") String sql, ResultSetExtractor<List<T>> rse, MapSqlParameterSource params, PaginationForm form) {
        params.addValue("DROP_", form.getDrop());
        params.addValue("_TAKE", form.getTake());

        // Same order as the RowMapper overload: the page is read first, then the count with the
        // same params.
        val data = list(paginate(sql), rse, params);

        String sqlCount = "select count(0) from (" + sql + ") tmp";
        long count = object(sqlCount, Long.class, params);
        return new PaginationData<>(count, data);
    }

    /**
     * 获取分页数据
     *
     * @param sql 查询数据的sql语句
     * @param rse 数据映射器提取器
     * @param form   表单数据
     * @param <T> 数据类型
     * @return 分页数据
     */
    protected <T> PaginationData<T> paged(@Language("SQL") String sql, ResultSetExtractor<List<T>> rse, PaginationForm form) {
        return paged(sql, rse, new MapSqlParameterSource(), form);
    }

    /**
     * 自动新增数据
     *
     * @param sql    sql语句
     * @param params 参数表
     * @return 新增数据的主键
     */
    @Override
    protected Number autoIncreaseInsert(@Language("SQL") String sql, MapSqlParameterSource params) {
        // Requests only the ID column as the generated key. Through dynamic dispatch, the base
        // class's autoInsert(..., true) and autoIncreaseInsert(form) get a single key here.
        return autoIncreaseInsert(sql, params, "ID");
    }

    /**
     * Builds an equality filter fragment. With a value, it binds the value under the bare column
     * name and returns ' AND alias.column = :column'; with none, it binds nothing and matches NULL
     * or the empty string. For example, alias u, column name and Some("x") give ' AND u.name =
     * :name' with name bound to "x". The column doubles as the parameter name, so it must be a
     * plain identifier.
     */
    private <T> String nullable(AbstractOption<String> aliasOption, @Language("SQL") String column, AbstractOption<T> valueOption, MapSqlParameterSource params) {
        String aliasedColumn = aliasOption.map(alias -> StringUtil.join(alias, ".", column)).getOrElse(column);
        return valueOption.map(value -> {
            params.addValue(column, value);
            return StringUtils.join(" AND ", aliasedColumn, " = :", column);
        }).getOrElse(() -> StringUtils.join(" AND (", aliasedColumn, " IS NULL OR ", aliasedColumn, " = '' )"));
    }

    /**
     * Qualifies the column with the given alias.
     */
    protected <T> String nullable(@Language("SQL") String alias, @Language("SQL") String column, AbstractOption<T> valueOption, MapSqlParameterSource params) {
        return nullable(Some.apply(alias), column, valueOption, params);
    }

    /**
     * Leaves the column unqualified.
     */
    protected <T> String nullable(@Language("SQL") String column, AbstractOption<T> valueOption, MapSqlParameterSource params) {
        return nullable(None.apply(), column, valueOption, params);
    }

}
