/*
 * Base class for data-access helpers that run SQL through a plain JdbcTemplate for statements
 * without parameters and a NamedParameterJdbcTemplate for ':name' parameters. Every query, update
 * and insert wrapper passes its statement, parameters and a row count to aspectSqlLog for debug
 * logging. The auto* methods build UPDATE and INSERT statements by reflection. getColumnSql maps
 * column names to form properties from @Table and @Column, and getter values are converted before
 * being bound under the property name. SEARCH_FORM_CONDITION turns @QueryColumn getters into ' and
 * ...' fragments in the same way, adding their values to a parameter source the caller supplies.
 */
package top.obnora.jdbc;

import cn.hutool.core.util.IdUtil;

import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.intellij.lang.annotations.Language;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import top.obnora.core.AbstractOption;
import top.obnora.core.Column;
import top.obnora.core.Money;
import top.obnora.core.None;
import top.obnora.core.QueryColumn;
import top.obnora.core.Table;
import top.obnora.core.Units;
import top.obnora.core.tuples.Tuple2;
import top.obnora.core.tuples.Tuples;
import top.obnora.core.util.Reflections;
import top.obnora.core.util.StringUtil;

@Slf4j
@SuppressWarnings("unused")
public abstract class AbstractJDBCSupport {
    /**
     * Used for statements without named parameters; its DataSource also backs getConnection.
     */
    private final JdbcTemplate db;
    /**
     * Used by every overload that takes a MapSqlParameterSource and by all auto* statements.
     */
    private final NamedParameterJdbcTemplate namedDB;

    protected AbstractJDBCSupport(JdbcTemplate db, NamedParameterJdbcTemplate namedDB) {
        this.db = db;
        this.namedDB = namedDB;
    }

    /**
     * Builds the pattern bound for QueryColumn.Method.LIKE in SEARCH_FORM_CONDITION.
     */
    protected static String like(String value) {
        return StringUtil.join("%", value, "%");
    }

    /**
     * Pattern bound for QueryColumn.Method.PREFIX_LIKE.
     */
    protected static String prefixLike(String value) {
        return StringUtil.join(value, "%");
    }

    /**
     * Pattern bound for QueryColumn.Method.SUFFIX_LIKE.
     */
    protected static String suffixLike(String value) {
        return StringUtil.join("%", value);
    }

    /**
     * 获取数据库连接
     *
     * @return 数据库连接
     * @throws SQLException 可能发生的SQL异常
     */
    protected Connection getConnection() throws SQLException {
        // The assert runs only with -ea; without it a null DataSource shows up as a
        // NullPointerException on the next line. The connection comes straight from the
        // DataSource, outside JdbcTemplate's resource and transaction handling, so the caller must
        // close it.
        assert db.getDataSource() != null;
        return db.getDataSource().getConnection();
    }

    /**
     * 批量修改数据
     *
     * @param sql    sql
     * @param params 参数列表
     * @return 影响行数集合
     */
    protected int[] batchUpdate(@Language("SQL") String sql, List<MapSqlParameterSource> params) {
        // The logged count is the number of batch entries (array length), not the total rows
        // changed; an empty list runs an empty batch and returns an empty array.
        val effectRows = namedDB.batchUpdate(sql, params.toArray(new MapSqlParameterSource[0]));
        aspectSqlLog(sql, null, effectRows.length);
        return effectRows;
    }


    /**
     * 查询Optional数据
     *
     * @param sql    sql
     * @param mapper 映射器
     * @param <T>    数据类型
     * @return Optional的数据
     */
    protected <T> AbstractOption<T> option(@Language("SQL") String sql, RowMapper<T> mapper) {
        // Logs a fixed count of 1 before running. The extractor's 1 is only a size hint and all
        // rows are still read; singleResult gives null for no rows and throws
        // IncorrectResultSizeDataAccessException for more than one, so an empty result reaches
        // AbstractOption.apply as null.
        aspectSqlLog(sql, null, 1);
        return AbstractOption.apply(DataAccessUtils.singleResult(db.query(sql, new RowMapperResultSetExtractor<>(mapper, 1))));
    }

    /**
     * 查询Optional数据
     *
     * @param sql    sql
     * @param mapper 映射器
     * @param params 参数表
     * @param <T>    数据类型
     * @return Optional的数据
     */
    protected <T> AbstractOption<T> option(@Language("SQL") String sql, RowMapper<T> mapper, MapSqlParameterSource params) {
        aspectSqlLog(sql, params, 1);
        // Same single-row rule as the unnamed overload, with named parameters.
        return AbstractOption.apply(DataAccessUtils.singleResult(namedDB.query(sql, params, new RowMapperResultSetExtractor<>(mapper, 1))));
    }

    /**
     * @param sql    sql
     * @param clazz  类型
     * @param params 参数表
     * @param <T>    数据类型实例
     * @return 查询的数据
     */
    protected <T> AbstractOption<T> option(@Language("SQL") String sql, Class<T> clazz, MapSqlParameterSource params) {
        aspectSqlLog(sql, params, 1);
        try {
            // queryForObject needs exactly one row. With none it throws the exception caught
            // below, which yields None; with two or more it throws
            // IncorrectResultSizeDataAccessException, which propagates. A single row holding SQL
            // NULL reaches AbstractOption.apply as null.
            return AbstractOption.apply(namedDB.queryForObject(sql, params, clazz));
        } catch (EmptyResultDataAccessException e) {
            return None.apply();
        }
    }

    /**
     * 获取单条数据
     *
     * @param sql    sql
     * @param rse    映射器提取器
     * @param params 参数表
     * @param <T>    数据类型
     * @return 数据内容
     */
    protected <T> T get(@Language("SQL") String sql, ResultSetExtractor<T> rse, MapSqlParameterSource params) {
        // The extractor alone decides what is built from the result set, so no row count is
        // logged.
        aspectSqlLog(sql, params, null);
        return namedDB.query(sql, params, rse);
    }

    protected <T> T get(@Language("SQL") String sql, RowMapper<T> mapper) {
        aspectSqlLog(sql, null, null);
        // Via singleResult, returns null when nothing matches and throws when more than one row
        // matches.
        return DataAccessUtils.singleResult(db.query(sql, new RowMapperResultSetExtractor<>(mapper, 1)));
    }

    protected <T> T get(@Language("SQL") String sql, RowMapper<T> mapper, MapSqlParameterSource params) {
        aspectSqlLog(sql, params, null);
        // Same null-or-single-row rule as the overload above, with named parameters.
        return DataAccessUtils.singleResult(namedDB.query(sql, params, new RowMapperResultSetExtractor<>(mapper, 1)));
    }

    /**
     * 获取数据列表
     *
     * @param sql    sql
     * @param mapper 映射器
     * @param <T>    数据类型
     * @return 数据列表
     */
    protected <T> List<T> list(@Language("SQL") String sql, RowMapper<T> mapper) {
        // The query runs before logging so that the real result size is logged; no rows gives an
        // empty list.
        val results = db.query(sql, mapper);
        aspectSqlLog(sql, null, results.size());
        return results;
    }

    /**
     * 获取数据列表
     *
     * @param sql 查询数据的语句
     * @param rse 数据映射器提取器
     * @param <T> 数据类型的实例
     * @return 数据列表
     */
    protected <T> List<T> list(@Language("SQL") String sql, ResultSetExtractor<List<T>> rse) {
        // The extractor builds the list itself, so no count is available to log.
        aspectSqlLog(sql, null, null);
        return db.query(sql, rse);
    }

    /**
     * 获取数据列表
     *
     * @param sql    具名参数的sql
     * @param rse    映射器提取器
     * @param params 参数表
     * @param <T>    数据类型
     * @return 数据列表
     */
    protected <T> List<T> list(@Language("SQL") String sql, ResultSetExtractor<List<T>> rse, MapSqlParameterSource params) {
        aspectSqlLog(sql, params, null);
        return namedDB.query(sql, params, rse);
    }

    /**
     * 获取数据列表
     *
     * @param sql    具名参数化sql
     * @param clazz  数据类型
     * @param params 参数列表
     * @param <T>    数据类型
     * @return 数据列表
     */
    protected <T> List<T> list(@Language("SQL") String sql, Class<T> clazz, MapSqlParameterSource params) {
        // Each row must have exactly one column, converted to clazz; Spring throws when a row has
        // more columns.
        val results = namedDB.queryForList(sql, params, clazz);
        aspectSqlLog(sql, params, results.size());
        return results;
    }

    /**
     * 执行sql
     *
     * @param sql sql语句
     */
    protected void execute(@Language("SQL") String sql) {
        aspectSqlLog(sql, null, null);
        // execute returns nothing, so only the statement is logged.
        db.execute(sql);
    }

    /**
     * 获取数据列表
     *
     * @param sql    具名参数的sql
     * @param mapper 映射器
     * @param params 参数表
     * @param <T>    数据类型
     * @return 数据列表
     */
    protected <T> List<T> list(@Language("SQL") String sql, RowMapper<T> mapper, MapSqlParameterSource params) {
        // Logs after the query so the actual number of mapped rows is recorded.
        val results = namedDB.query(sql, params, mapper);
        aspectSqlLog(sql, params, results.size());
        return results;
    }


    /**
     * 获取数据常量
     *
     * @param sql    具名的sql
     * @param rse    数据映射器提取器
     * @param params 参数列表
     * @param <T>    数据类型
     * @return 数据本身
     */
    protected <T> T object(@Language("SQL") String sql, ResultSetExtractor<T> rse, MapSqlParameterSource params) {
        aspectSqlLog(sql, params, null);
        return namedDB.query(sql, params, rse);
    }

    /**
     * @param sql    具名的sql
     * @param clazz  数据类型
     * @param params 参数列表
     * @param <T>    数据类型
     */
    protected <T> T object(@Language("SQL") String sql, Class<T> clazz, MapSqlParameterSource params) {
        aspectSqlLog(sql, params, null);
        // Throws EmptyResultDataAccessException when no row matches, unlike option(String, Class,
        // params), which turns that case into None; the paged count queries in MysqlJDBCSupport go
        // through this overload.
        return namedDB.queryForObject(sql, params, clazz);
    }

    /**
     * 查询对象
     *
     * @param sql   查询的sql语句
     * @param clazz 类型class对象
     * @param <T>   类型示例
     * @return 单个常量数据
     */
    protected <T> T object(@Language("SQL") String sql, Class<T> clazz) {
        aspectSqlLog(sql, null, null);
        // Same exactly-one-row rule as the named overload, without parameters.
        return db.queryForObject(sql, clazz);
    }

    /**
     * 自动新增数据
     *
     * @param sql    sql语句
     * @param params 参数表
     * @return 新增数据的主键
     */
    protected Number autoIncreaseInsert(@Language("SQL") String sql, MapSqlParameterSource params) {
        // getKey needs a single generated value: it throws when the driver returns several key
        // columns and returns null when none come back. The keyColumnName overload narrows the
        // request to one column, and MysqlJDBCSupport overrides this method to use it.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedDB.update(sql, params, keyHolder);
        aspectSqlLog(sql, params, 1);
        return keyHolder.getKey();
    }

    /**
     * 雪花id新增数据
     *
     * @param sql    sql语句
     * @param params 参数表
     * @return 雪花id, 新增数据的主键
     */
    protected long snowflakeIdInsert(@Language("SQL") String sql, MapSqlParameterSource params) {
        // The id is added to the caller's params under the fixed name 'id', replacing any existing
        // 'id' entry, so the SQL must use :id. IdUtil.getSnowflake() returns hutool's process-wide
        // snowflake generator.
        long id = IdUtil.getSnowflake().nextId();
        params.addValue("id", id);
        namedDB.update(sql, params);
        aspectSqlLog(sql, params, 1);
        return id;
    }

    protected long snowflakeIdInsert(String idColumnName, @Language("SQL") String sql, MapSqlParameterSource params) {
        // Same as above, except the id is bound under idColumnName, which must match the
        // placeholder used in sql.
        long id = IdUtil.getSnowflake().nextId();
        params.addValue(idColumnName, id);
        namedDB.update(sql, params);
        aspectSqlLog(sql, params, 1);
        return id;
    }


    /**
     * 自动新增数据
     *
     * @param sql            sql语句
     * @param params         参数表
     * @param keyColumnName  主键名
     * @return 新增数据的主键
     */
    protected Number autoIncreaseInsert(@Language("SQL") String sql, MapSqlParameterSource params, String keyColumnName) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Passing the key column name makes the driver return only that generated column, so
        // getKey sees one value.
        namedDB.update(sql, params, keyHolder, new String[]{keyColumnName});
        aspectSqlLog(sql, params, 1);
        return keyHolder.getKey();
    }

    /**
     * 修改数据
     *
     * @param sql sql
     * @return 影响的数据行数
     */
    protected int update(@Language("SQL") String sql) {
        val effects = db.update(sql);
        aspectSqlLog(sql, null, effects);
        return effects;
    }

    /**
     * 修改数据
     *
     * @param sql    sql
     * @param params 参数表
     * @return 影响的数据行数
     */
    protected int update(@Language("SQL") String sql, MapSqlParameterSource params) {
        val effects = namedDB.update(sql, params);
        aspectSqlLog(sql, params, effects);
        return effects;
    }

    private void aspectSqlLog(String sql, MapSqlParameterSource params, Integer rows) {
        // Everything is logged at debug level. Parameters are numbered from 0 in the iteration
        // order of params.getValues(), and a null rows means no count is known, so none is logged.
        log.debug("准备执行SQL ==> {}", sql);
        if(Objects.nonNull(params)) {
            int i = 0;
            for (val item : params.getValues().entrySet()) {
                log.debug("SQL参数[{}]: {} ==> {}", i, item.getKey(), item.getValue());
                i ++;
            }
        }
        if(Objects.nonNull(rows)) {
            log.debug("影响行数 ===> {}", rows);
        }
    }

    /**
     * 自动根据对象属性修改表数据
     *
     * @param id   数据id
     * @param form 表单对象
     * @param <T>  表单类型
     * @return 影响表的记录数
     */
    protected <T> int autoUpdate(long id, T form) {
        // Delegates with an empty id column option, so the WHERE clause uses the column 'id'.
        return this.autoUpdate(None.apply(), id, form);
    }

    private <T> Map<String, String> getColumnSql(boolean isAll, T form) {
        Class<?> clazz = form.getClass();
        // getDeclaredFields covers only this class and not its superclasses, so inherited fields
        // are not seen by isAll or field annotations; getMethods below does include inherited
        // public methods.
        val fields = clazz.getDeclaredFields();
        val result = Maps.<String, String>newHashMap();

        val annotations = Maps.<String, Tuple2<String, Boolean>>newHashMap();
        if (isAll) {
            for (val field : fields) {
                annotations.put(StringUtil.camelToUnderline(field.getName()), Tuples.apply(field.getName(), false));
            }
        }
        for (val field : fields) {
            AbstractOption.apply(field.getAnnotation(Column.class)).map(column -> {
                // The default underscored entry is removed first, so a column renamed by @Column
                // does not leave the old key behind.
                annotations.remove(StringUtil.camelToUnderline(field.getName()));
                annotations.put(StringUtil.isEmpty(column.name()) ? StringUtil.camelToUnderline(field.getName()) : column.name(), Tuples.apply(field.getName(), column.nullable()));
                return column;
            });
        }

        val methods = clazz.getMethods();
        for (val method : methods) {
            AbstractOption.apply(method.getAnnotation(Column.class)).map(column -> {
                val propertyName = Reflections.extractPropertyName(method);
                annotations.remove(StringUtil.camelToUnderline(propertyName));
                annotations.put(StringUtil.isEmpty(column.name()) ? StringUtil.camelToUnderline(propertyName) : column.name(), Tuples.apply(propertyName, column.nullable()));
                return column;
            });
        }

        var entries = annotations.entrySet();
        // The filter fills result as a side effect. An entry whose getter is missing or fails is
        // logged and dropped, and the rest of the statement is still built.
        entries = entries.stream().filter(entry -> {
            try {
                val getter = Reflections.getMethodByPropertyName(clazz, entry.getValue()._1());
                val value = getter.invoke(form);
                // Nullable columns are always written, even when the value is null or an empty
                // option.
                if (entry.getValue()._2()) {
                    result.put(entry.getKey(), entry.getValue()._1());
                    return true;
                }

                // Options count by presence: a present option is written, and an empty one is
                // dropped here because the nullable case has already returned.
                if (value instanceof AbstractOption<?> option) {
                    return option.map(res -> {
                        result.put(entry.getKey(), entry.getValue()._1());
                        return true;
                    }).getOrElse(() -> {
                        if (entry.getValue()._2()) {
                            result.put(entry.getKey(), entry.getValue()._1());
                            return true;
                        }
                        return false;
                    });
                }

                if (entry.getValue()._2()) {
                    result.put(entry.getKey(), entry.getValue()._1());
                } else if (value != null) {
                    result.put(entry.getKey(), entry.getValue()._1());
                }
                return entry.getValue()._2() || value != null;
            } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                log.error(e.getMessage(), e);
            }
            return false;
        }).collect(Collectors.toSet());
        return result;
    }

    /**
     * 自动根据对象属性修改表数据
     *
     * @param idColumnName 主键字段名
     * @param id           数据id
     * @param form         表单对象
     * @param <T>          表单类型
     * @return 影响表的记录数
     */
    protected <T> int autoUpdate(AbstractOption<String> idColumnName, long id, T form) {
        // All of the statement after 'update ' comes from the @Table annotation, so the form class
        // must carry it. The result has the shape 'update <table> set `col` = :prop,... where
        // <idColumn> = :id'.
        val clazz = form.getClass();
        val params = new MapSqlParameterSource();
        Table tableAno = clazz.getAnnotation(Table.class);
        String sql = "update " + AbstractOption.apply(tableAno).map(table -> {
            StringBuilder columnSql = new StringBuilder();
            if (StringUtil.isNotEmpty(table.name())) {
                columnSql.append(table.name()).append(" set ");
            }
            Set<Map.Entry<String, String>> entries = getColumnSql(table.all(), form).entrySet();
            columnSql.append(entries.stream()
                    .map(entry -> {
                        // Values are bound under the property name, not the column name, after
                        // conversion. Options unwrap to their value or null, enums bind name(),
                        // Money and Units.Money bind getFen(), Units.Weight binds getG(), and
                        // anything else, null included, is bound as is. For example, a property
                        // status holding enum constant ACTIVE gives '`status` = :status' with
                        // status bound to "ACTIVE".
                        Object result = Reflections.invokeGetter(form, entry.getValue());
                        switch (result) {
                            case AbstractOption<?> option -> params.addValue(entry.getValue(), option.orNull());
                            case Enum<?> enumValue -> params.addValue(entry.getValue(), enumValue.name());
                            case Money money -> params.addValue(entry.getValue(), money.getFen());
                            case Units.Money money -> params.addValue(entry.getValue(), money.getFen());
                            case Units.Weight weight -> params.addValue(entry.getValue(), weight.getG());
                            case null, default -> params.addValue(entry.getValue(), result);
                        }
                        return "`" + entry.getKey() + "` = :" + entry.getValue();
                    }).collect(Collectors.joining(",")));
            // Bound after the columns, so if a property is itself named id, the id argument
            // replaces its value.
            params.addValue("id", id);

            // Only the WHERE column name is configurable; the placeholder is always :id.
            columnSql.append(" where ").append(idColumnName.getOrElse("id")).append(" = :id");
            return columnSql.toString();
        }).getOrElse("");
        return this.update(sql, params);
    }

    /**
     * 自动根据对象类型新增
     *
     * @param form 对象字段
     * @param <T>  对象类型
     * @return id
     */
    protected <T> long autoInsert(T form) {
        return autoInsert(None.apply(), form, false);
    }

    /**
     * Snowflake insert with a custom id column name in the column list; the value placeholder
     * stays :id.
     */
    protected <T> long autoInsert(AbstractOption<String> idColumnName, T form) {
        return autoInsert(idColumnName, form, false);
    }

    /**
     * 自增数据
     *
     * @param form 表单对象
     * @param <T>  对象类型
     * @return id
     */
    protected <T> long autoIncreaseInsert(T form) {
        // Leaves the id column out of the statement and returns the key the database generates.
        return autoInsert(None.apply(), form, true);
    }

    /**
     * 自动根据对象
     *
     * @param form 表单对象
     * @param <T>  表单对象
     * @return id
     */
    protected <T> long autoInsert(AbstractOption<String> idColumnName, T form, boolean isIncreaseId) {
        // Builds 'insert into <table>(id,`col`,...) values (:id, :prop,...)' from @Table, which
        // the form class must carry. With isIncreaseId, both the id column and :id are left out.
        // For example, properties name and status give '(id,`name`,`status`) values (:id, :name,
        // :status)', in map iteration order.
        Class<?> clazz = form.getClass();
        val params = new MapSqlParameterSource();
        Table tableAno = clazz.getAnnotation(Table.class);
        String sql = "insert into " + AbstractOption.apply(tableAno).map(table -> {
            StringBuilder columnSql = new StringBuilder();
            if (StringUtil.isNotEmpty(table.name())) {
                columnSql.append(table.name()).append("(");
            }

            // The column list and the value list below both stream this same unmodified entry set,
            // so each column lines up with its placeholder even though the backing map is a
            // HashMap.
            Set<Map.Entry<String, String>> entries = this.getColumnSql(table.all(), form).entrySet();

            if (!isIncreaseId) {
                // The id column name is written without backticks, unlike the property columns.
                columnSql.append(idColumnName.map(colName -> colName + ",").getOrElse(() -> "id,"));
            }

            columnSql.append(entries.stream().map(key -> "`" + key.getKey() + "`").collect(Collectors.joining(",")));

            columnSql.append(") values (");

            if (!isIncreaseId) {
                columnSql.append(":id,");
            }

            columnSql.append(entries.stream().map(entry -> {
                String propertyName = entry.getValue();
                Object value = Reflections.invokeGetter(form, propertyName);
                // Applies the same conversions as autoUpdate; each value is bound under its
                // property name and yields a ' :prop' placeholder.
                switch (value) {
                    case null -> {
                        params.addValue(propertyName, null);
                        return " :" + propertyName;
                    }
                    case AbstractOption<?> abstractOption -> {
                        params.addValue(propertyName, abstractOption.orNull());
                        return " :" + propertyName;
                    }
                    case Enum<?> anEnum -> {
                        params.addValue(propertyName, anEnum.name());
                        return " :" + propertyName;
                    }
                    case Money money -> {
                        params.addValue(propertyName, money.getFen());
                        return " :" + propertyName;
                    }
                    case Units.Money money -> {
                        params.addValue(propertyName, money.getFen());
                        return " :" + propertyName;
                    }
                    case Units.Weight weight -> {
                        params.addValue(propertyName, weight.getG());
                        return " :" + propertyName;
                    }
                    default -> {
                        params.addValue(propertyName, value);
                        return " :" + propertyName;
                    }
                }

            }).collect(Collectors.joining(",")));
            columnSql.append(")");
            return columnSql.toString();
        }).getOrElse("");

        // With isIncreaseId, the call dispatches to autoIncreaseInsert(String, params), which a
        // subclass may override, and longValue() throws NullPointerException if no key came back.
        // Otherwise snowflakeIdInsert supplies the :id value and returns it.
        if (isIncreaseId) {
            return this.autoIncreaseInsert(sql, params).longValue();
        } else {
            return this.snowflakeIdInsert(sql, params);
        }
    }


    /**
     * 搜索条件
     */
    protected BiFunction<MapSqlParameterSource, Object, String> SEARCH_FORM_CONDITION = (params, form) -> {
        // Walks the form's public getters in getMethods order, which the JVM leaves unspecified,
        // so the order of fragments can vary. Only getters carrying @QueryColumn contribute. Each
        // adds ' and <alias.>column <op> :prop' and binds its value under the property name, so
        // the result can only follow an existing WHERE condition.
        Class<?> clazz = form.getClass();
        StringBuilder condition = new StringBuilder();
        for (val method : clazz.getMethods()) {
            if (Reflections.isGetterMethod(method)) {
                val propertyName = Reflections.extractPropertyName(method);
                try {
                    val query = AbstractOption.apply(method.getAnnotation(QueryColumn.class));
                    // Any exception while reading or binding a property is logged, and that
                    // property is skipped. This includes a ClassCastException when a LIKE method
                    // meets a non-String value.
                    val result = method.invoke(form);
                    condition.append(query.map(column -> {
                        // An option contributes only when present; an empty option adds no
                        // fragment and binds nothing.
                        if (result instanceof AbstractOption<?> optional) {
                            return optional.map(item -> {
                                Object value = item;
                                // Enum values inside an option are bound by their name().
                                if (item instanceof Enum<?> itemEnum) {
                                    value = itemEnum.name();
                                }
                                String alias = AbstractOption.apply(column.alias()).map(ali -> {
                                    if (StringUtil.isNotEmpty(ali)) {
                                        return ali + ".";
                                    }
                                    return "";
                                }).getOrElse("");
                                // LIKE, PREFIX_LIKE and SUFFIX_LIKE bind the value through like,
                                // prefixLike and suffixLike; every other method binds the value
                                // unchanged.
                                if (column.method() == QueryColumn.Method.LIKE) {
                                    params.addValue(propertyName, like((String) value));
                                } else if (column.method() == QueryColumn.Method.PREFIX_LIKE) {
                                    params.addValue(propertyName, prefixLike((String) value));
                                } else if (column.method() == QueryColumn.Method.SUFFIX_LIKE) {
                                    params.addValue(propertyName, suffixLike((String) value));
                                } else {
                                    params.addValue(propertyName, value);
                                }
                                // The column falls back to the underscored property name when
                                // name() is empty.
                                String columnName = AbstractOption.apply(column.name()).map(name -> {
                                    if (StringUtil.isNotEmpty(name)) {
                                        return name;
                                    }
                                    return StringUtil.camelToUnderline(propertyName);
                                }).getOrElse(StringUtil.camelToUnderline(propertyName));
                                return " and " + alias + columnName + " " + column.method().getText() + " :" + propertyName;
                            }).getOrElse("");
                        }
                        // Reached only for non-option results, because the option branch returns
                        // from this lambda. The raw value is bound as is, even null or an enum,
                        // and the fragment is always added.
                        params.addValue(propertyName, result);
                        String alias = AbstractOption.apply(column.alias()).map(ali -> {
                            if (StringUtil.isNotEmpty(ali)) {
                                return ali + ".";
                            }
                            return "";
                        }).getOrElse("");
                        String columnName = AbstractOption.apply(column.name()).map(name -> {
                            if (StringUtil.isNotEmpty(name)) {
                                return name;
                            }
                            return StringUtil.camelToUnderline(propertyName);
                        }).getOrElse(StringUtil.camelToUnderline(propertyName));

                        return " and " + alias + columnName + " " + column.method().getText() + " :" + propertyName;
                    }).getOrElse(""));
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return condition.toString();
    };

}
