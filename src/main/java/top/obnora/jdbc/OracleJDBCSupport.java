/*
 * Extends the shared JDBC support with Oracle-specific SQL rewriting: paging wraps a query in
 * nested ROWNUM selects, and nullable builds an equality or IS NULL filter fragment depending on
 * whether a value is present. The paged overloads add DROP_ and TAKE_ to the parameter source
 * before wrapping, so the query must not use those parameter names itself.
 */
package top.obnora.jdbc;

import java.util.List;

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
import top.obnora.repository.PaginationForm;

/**
 * Oracle专用的JDBC Support类，内部做了简单的语法翻译，封装了Oracle的奇怪的查询语法
 */
public class OracleJDBCSupport extends AbstractJDBCSupport {

    protected OracleJDBCSupport(JdbcTemplate db, NamedParameterJdbcTemplate namedDB) {
        super(db, namedDB);
    }

    /**
     * Rows are numbered before filtering, so with DROP_=20 and TAKE_=10 the inner select keeps
     * rows 1 to 30 and the outer one keeps RN_ above 20, giving rows 21 to 30.
     */
    private String paginate(@Language("SQL") String sql){
        return "SELECT * FROM (SELECT ROWNUM AS RN_, R_.* FROM(" + sql + ") R_ " +
                "WHERE ROWNUM <= :DROP_ + :TAKE_ ) ALIAS WHERE ALIAS.RN_ > :DROP_";
    }

    protected <T> List<T> paged(@Language("SQL") String sql, RowMapper<T> mapper, MapSqlParameterSource params, PaginationForm form){
        // The caller's parameter source is changed in place, so reusing it in a later query still
        // carries these values.
        params.addValue("DROP_", form.getDrop());
        params.addValue("TAKE_", form.getTake());
        return list(paginate(sql), mapper, params);
    }

    protected <T> List<T> paged(@Language("SQL") String sql, RowMapper<T> mapper, PaginationForm form){
        return paged(sql, mapper, new MapSqlParameterSource(), form);
    }

    protected <T> List<T> paged(@Language("SQL") String sql, ResultSetExtractor<List<T>> rse, MapSqlParameterSource params, PaginationForm form){
        params.addValue("DROP_", form.getDrop());
        params.addValue("TAKE_", form.getTake());
        return list(paginate(sql), rse, params);
    }

    protected <T> List<T> paged(@Language("SQL") String sql, ResultSetExtractor<List<T>> rse, PaginationForm form){
        return paged(sql, rse, new MapSqlParameterSource(), form);
    }

    /**
     * Uses ID as the generated key column for every insert through this class.
     */
    @Override
    protected Number autoIncreaseInsert(@Language("SQL") String sql, MapSqlParameterSource params) {
        return autoIncreaseInsert(sql, params, "ID");
    }

    /**
     * Each fragment starts with AND, so it can only follow an existing WHERE condition.
     */
    private <T> String nullable(AbstractOption<String> aliasOption, @Language("SQL") String column, AbstractOption<T> valueOption, MapSqlParameterSource params){
        String aliasedColumn = aliasOption.map(alias -> StringUtil.join(alias, ".", column)).getOrElse(column);
        // The value is bound under the bare column name, so alias u, column NAME and value x give
        // " AND u.NAME = :NAME" with NAME=x.
        return valueOption.map(value->{
            params.addValue(column, value);
            return StringUtils.join(" AND ", aliasedColumn, " = :", column);
        }).getOrElse(()->StringUtils.join(" AND ", aliasedColumn, " IS NULL "));
    }

    protected <T> String nullable(@Language("SQL") String alias, @Language("SQL") String column, AbstractOption<T> valueOption, MapSqlParameterSource params){
        return nullable(Some.apply(alias), column, valueOption, params);
    }

    protected <T> String nullable(@Language("SQL") String column, AbstractOption<T> valueOption, MapSqlParameterSource params){
        return nullable(None.apply(), column, valueOption, params);
    }

}
