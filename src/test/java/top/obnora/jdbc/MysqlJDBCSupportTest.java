/*
 * Checks the JDBC support base class against a real obnora_user table that is created once,
 * reseeded with the same three rows before each test, and dropped at the end. Each test calls the
 * repository subclass, and many read the outcome back through the raw JdbcTemplate, so they check
 * what reached the database rather than only what the support returns.
 */
package top.obnora.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import top.obnora.core.AbstractOption;
import top.obnora.core.Column;
import top.obnora.core.Money;
import top.obnora.core.None;
import top.obnora.core.QueryColumn;
import top.obnora.core.Some;
import top.obnora.core.Table;
import top.obnora.core.Units;
import top.obnora.repository.PaginationData;
import top.obnora.repository.PaginationForm;

/**
 * The library's jobs on MariaDB, settings DB_URL, DB_USER and DB_PASSWORD.
 */
class MysqlJDBCSupportTest {
    /**
     * Shared by the repository and the direct row checks, so both see one database; unset
     * variables fall back to a local default.
     */
    static final JdbcTemplate DB = new JdbcTemplate(new DriverManagerDataSource(
            Objects.requireNonNullElse(System.getenv("DB_URL"), "jdbc:mariadb://127.0.0.1:3306/test"),
            Objects.requireNonNullElse(System.getenv("DB_USER"), "root"),
            Objects.requireNonNullElse(System.getenv("DB_PASSWORD"), "")));

    /**
     * Adds nothing of its own; it wires the base class to DB for both plain and named-parameter
     * SQL.
     */
    static class UserRepository extends MysqlJDBCSupport {
        UserRepository() {
            super(DB, new NamedParameterJdbcTemplate(DB));
        }
    }

    /**
     * Written as its name, so INACTIVE lands as that text in the varchar column.
     */
    enum State { ACTIVE, INACTIVE }

    /**
     * Covers the value conversions of an insert: enum to name, Option to its value or omission,
     * and the money and weight wrappers to their long counts.
     */
    @Getter
    @AllArgsConstructor
    @Table(name = "obnora_user")
    public static class UserForm {
        @Column
        private String userName;
        /**
         * The explicit name overrides the snake case of nickName, so the value goes to nick.
         */
        @Column(name = "nick")
        private AbstractOption<String> nickName;
        @Column
        private State state;
        @Column
        private Money balance;
        @Column
        private Units.Money price;
        @Column
        private Units.Weight weight;
        /**
         * The only nullable column, so the partial insert and the update write it even when it is
         * null.
         */
        @Column(nullable = true)
        private String remark;
    }

    @Getter
    @AllArgsConstructor
    @Table(name = "obnora_user", all = true)
    public static class PlainForm {
        /** Has no getter: left out of the statement. */
        private static final int VERSION = 1;
        private String userName;
        private String remark;
        @Column(name = "nick")
        private String nickName;
        private String status;

        @Column(name = "state")
        public String getStatus() {
            return status;
        }
    }

    /**
     * price stays None in the test and so adds no condition and no parameter.
     */
    @AllArgsConstructor
    public static class UserSearch {
        private final AbstractOption<String> name;
        private final AbstractOption<String> nick;
        private final AbstractOption<String> remark;
        private final AbstractOption<State> state;
        private final AbstractOption<Long> price;

        /**
         * The column is named explicitly because the property is name, not user_name.
         */
        @QueryColumn(alias = "u", name = "user_name", method = QueryColumn.Method.PREFIX_LIKE)
        public AbstractOption<String> getName() {
            return name;
        }

        /**
         * SUFFIX_LIKE turns li into %li, matching nicks that end in li.
         */
        @QueryColumn(alias = "u", method = QueryColumn.Method.SUFFIX_LIKE)
        public AbstractOption<String> getNick() {
            return nick;
        }

        /**
         * With no alias the column is written bare; LIKE wraps ip as %ip%.
         */
        @QueryColumn(method = QueryColumn.Method.LIKE)
        public AbstractOption<String> getRemark() {
            return remark;
        }

        /**
         * The enum is bound as its name, the string ACTIVE, as the parameter check below shows.
         */
        @QueryColumn(alias = "u")
        public AbstractOption<State> getState() {
            return state;
        }

        @QueryColumn
        public AbstractOption<Long> getPrice() {
            return price;
        }
    }

    static final RowMapper<String> NAME = (rs, i) -> rs.getString("user_name");
    /**
     * Collects NAME over every row into a list, for the overloads that take a whole-result
     * extractor.
     */
    static final ResultSetExtractor<List<String>> NAMES = new RowMapperResultSetExtractor<>(NAME);
    /**
     * JUnit creates an instance per test method by default, so each test gets its own repository.
     */
    final UserRepository repo = new UserRepository();

    static MapSqlParameterSource params(String name, Object value) {
        return new MapSqlParameterSource(name, value);
    }

    @BeforeAll
    static void createTable() {
        // Dropping first keeps a table left by an aborted run from breaking the create.
        DB.execute("drop table if exists obnora_user");
        DB.execute("create table obnora_user (id bigint primary key auto_increment, user_name varchar(64), "
                + "nick varchar(64), state varchar(16), balance bigint, price bigint, weight bigint, remark varchar(64))");
    }

    @AfterAll
    static void dropTable() {
        DB.execute("drop table obnora_user");
    }

    @BeforeEach
    void seed() {
        // Truncate resets auto_increment, so after the three seeded ids the next generated key is
        // 4.
        DB.execute("truncate table obnora_user");
        // Row 2 has a null remark and row 3 an empty one, which the nullable tests tell apart from
        // vip; alice's balance 12345 reads back as 123.45 in the mapper test.
        DB.update("insert into obnora_user values (1, 'alice', 'ali', 'ACTIVE', 12345, 100, 500, 'vip'),"
                + " (2, 'alan', 'lan', 'INACTIVE', 0, 0, 0, null), (3, 'bob', 'bobby', 'ACTIVE', 0, 0, 0, '')");
    }

    Map<String, Object> row(long id) {
        return DB.queryForMap("select * from obnora_user where id = ?", id);
    }

    @Test
    void likePatternsFindRows() {
        String sql = "select user_name from obnora_user where user_name like :p order by id";
        // like wraps the text in % on both sides, so lic matches only alice; prefixLike al matches
        // alice and alan; suffixLike an matches alan.
        assertEquals(List.of("alice"), repo.list(sql, String.class, params("p", AbstractJDBCSupport.like("lic"))));
        assertEquals(List.of("alice", "alan"), repo.list(sql, String.class, params("p", AbstractJDBCSupport.prefixLike("al"))));
        assertEquals(List.of("alan"), repo.list(sql, String.class, params("p", AbstractJDBCSupport.suffixLike("an"))));
    }

    @Test
    void getConnectionWorks() throws Exception {
        // try-with-resources closes the connection; isValid waits up to 2 seconds.
        try (Connection connection = repo.getConnection()) {
            assertTrue(connection.isValid(2));
        }
    }

    @Test
    void batchUpdateRunsEachParameterSet() {
        // The statement runs once per parameter set, and each count is the rows that run changed.
        int[] rows = repo.batchUpdate("update obnora_user set nick = :nick where id = :id",
                List.of(params("id", 1).addValue("nick", "a"), params("id", 2).addValue("nick", "b")));
        assertArrayEquals(new int[]{1, 1}, rows);
        assertEquals("b", row(2).get("nick"));
    }

    @Test
    void optionGivesSomeForOneRowAndNoneForNone() {
        // One row gives Some and zero rows None; with a result class, more than one row throws
        // instead.
        assertEquals(Some.apply("alice"), repo.option("select user_name from obnora_user where id = 1", NAME));
        assertEquals(None.apply(), repo.option("select user_name from obnora_user where id = 9", NAME));
        assertEquals(Some.apply("alan"), repo.option("select user_name from obnora_user where id = :id", NAME, params("id", 2)));
        assertEquals(Some.apply("bob"), repo.option("select user_name from obnora_user where id = :id", String.class, params("id", 3)));
        assertEquals(None.apply(), repo.option("select user_name from obnora_user where id = :id", String.class, params("id", 9)));
        assertThrows(IncorrectResultSizeDataAccessException.class,
                () -> repo.option("select user_name from obnora_user where id > :id", String.class, params("id", 0)));
    }

    @Test
    void getGivesOneRowOrNull() {
        // With an extractor, get returns what the extractor builds, here a one-element list; with
        // a row mapper it returns the row, or null when none match.
        assertEquals(List.of("alan"), repo.get("select * from obnora_user where id = :id", NAMES, params("id", 2)));
        assertEquals("alice", repo.get("select * from obnora_user where id = 1", NAME));
        assertNull(repo.get("select * from obnora_user where id = :id", NAME, params("id", 9)));
    }

    @Test
    void listGivesAllRows() {
        List<String> all = List.of("alice", "alan", "bob");
        assertEquals(all, repo.list("select * from obnora_user order by id", NAME));
        assertEquals(all, repo.list("select * from obnora_user order by id", NAMES));
        assertEquals(List.of("alice", "bob"), repo.list("select * from obnora_user where state = :s order by id", NAMES, params("s", "ACTIVE")));
        assertEquals(List.of("alan"), repo.list("select user_name from obnora_user where state = :s", String.class, params("s", "INACTIVE")));
        assertEquals(List.of("bob"), repo.list("select * from obnora_user where id > :id and state = 'ACTIVE'", NAME, params("id", 1)));
    }

    @Test
    void objectGivesOneValue() {
        // The one-argument lambda reads the result set itself, and the explicit Long picks the
        // result type.
        assertEquals(3L, repo.<Long>object("select count(*) from obnora_user where id > :id", rs -> rs.next() ? rs.getLong(1) : null, params("id", 0)));
        assertEquals(2L, repo.object("select count(*) from obnora_user where state = :s", Long.class, params("s", "ACTIVE")));
        assertEquals("bob", repo.object("select user_name from obnora_user where id = 3", String.class));
        // Unlike option, object with a class throws when no row comes back.
        assertThrows(EmptyResultDataAccessException.class, () -> repo.object("select id from obnora_user where id = :id", Long.class, params("id", 9)));
    }

    @Test
    void executeAndUpdateCountRows() {
        repo.execute("drop table if exists obnora_tmp");
        repo.execute("create table obnora_tmp (id int)");
        assertEquals(2, repo.update("insert into obnora_tmp values (1), (2)"));
        assertEquals(1, repo.update("delete from obnora_tmp where id = :id", params("id", 2)));
        assertEquals(1L, repo.object("select count(*) from obnora_tmp", Long.class));
        repo.execute("drop table obnora_tmp");
        // An update whose where matches nothing counts 0, not an error.
        assertEquals(0, repo.update("update obnora_user set nick = 'x' where id = :id", params("id", 9)));
    }

    @Test
    void autoIncreaseInsertGivesGeneratedKey() {
        // The seeded rows hold ids 1 to 3 and truncate reset the counter, so the first generated
        // key is 4.
        Number id = repo.autoIncreaseInsert("insert into obnora_user (user_name) values (:name)", params("name", "carol"));
        assertEquals(4L, id.longValue());
        Number other = repo.autoIncreaseInsert("insert into obnora_user (user_name) values (:name)", params("name", "dave"), "id");
        assertEquals("dave", row(other.longValue()).get("user_name"));
    }

    @Test
    void snowflakeIdInsertLandsUnderReturnedId() {
        // The support supplies the value for :id and returns it, so the row is found by that id.
        long id = repo.snowflakeIdInsert("insert into obnora_user (id, user_name) values (:id, :name)", params("name", "carol"));
        assertEquals("carol", row(id).get("user_name"));
        // The first argument names the placeholder, here :key, that receives the id.
        long other = repo.snowflakeIdInsert("key", "insert into obnora_user (id, user_name) values (:key, :name)", params("name", "dave"));
        assertEquals("dave", row(other).get("user_name"));
    }

    @Test
    void autoInsertConvertsValues() {
        UserForm form = new UserForm("carol", Some.apply("caz"), State.INACTIVE, new Money(250), new Units.Money(99),
                new Units.Weight(1200), null);
        Map<String, Object> row = row(repo.autoInsert(form));
        assertEquals("carol", row.get("user_name"));
        assertEquals("caz", row.get("nick"));
        assertEquals("INACTIVE", row.get("state"));
        assertEquals(List.of(250L, 99L, 1200L), List.of(row.get("balance"), row.get("price"), row.get("weight")));
        assertNull(row.get("remark"));

        UserForm partial = new UserForm("dave", None.apply(), null, null, null, null, "r");
        // Skips the None nick and the null state and wrappers, but writes the nullable remark.
        row = row(repo.autoInsert(Some.apply("id"), partial));
        assertEquals("dave", row.get("user_name"));
        assertNull(row.get("nick"));
        assertEquals("r", row.get("remark"));

        // The static VERSION has no getter and stays out of the statement; the other four fields
        // are written.
        row = row(repo.autoInsert(new PlainForm("erin", "plain", "ez", "NEW")));
        assertEquals(List.of("erin", "plain", "ez", "NEW"),
                List.of(row.get("user_name"), row.get("remark"), row.get("nick"), row.get("state")));
    }

    @Test
    void autoIncreaseInsertOfFormGivesGeneratedKey() {
        long id = repo.autoIncreaseInsert(new PlainForm("carol", "plain", "caz", "NEW"));
        assertEquals(4L, id);
        assertEquals("carol", row(id).get("user_name"));
    }

    @Test
    void autoUpdateSetsOnlySelectedColumnsOfThatRow() {
        // Only user_name and price change: None nick and null state, balance and weight are
        // skipped, while the nullable remark is set to null, clearing vip.
        UserForm form = new UserForm("ally", None.apply(), null, null, new Units.Money(7), null, null);
        assertEquals(1, repo.autoUpdate(1, form));
        Map<String, Object> row = row(1);
        assertEquals("ally", row.get("user_name"));
        assertEquals("ali", row.get("nick"));
        assertEquals("ACTIVE", row.get("state"));
        assertEquals(7L, row.get("price"));
        assertNull(row.get("remark"));
        // The update touches only the row with the given id.
        assertEquals("alan", row(2).get("user_name"));

        assertEquals(1, repo.autoUpdate(Some.apply("id"), 2, new PlainForm("al", "x", "lx", "NEW")));
        assertEquals(List.of("al", "x", "lx"), List.of(row(2).get("user_name"), row(2).get("remark"), row(2).get("nick")));
    }

    @Test
    void searchFormConditionFindsRows() {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // al, li, ip and ACTIVE match only alice: alan fails the nick suffix and bob the name
        // prefix.
        UserSearch search = new UserSearch(Some.apply("al"), Some.apply("li"), Some.apply("ip"), Some.apply(State.ACTIVE), None.apply());
        String where = repo.SEARCH_FORM_CONDITION.apply(params, search);
        assertEquals(List.of("alice"), repo.list("select * from obnora_user u where 1 = 1" + where, NAME, params));
        // Parameter names come from the property names, values carry the % wildcards, and the
        // empty price adds no entry.
        assertEquals(Map.of("name", "al%", "nick", "%li", "remark", "%ip%", "state", "ACTIVE"), params.getValues());
    }

    @Test
    void pagedGivesPageAndTotal() {
        String sql = "select * from obnora_user order by id";
        // Skipping 1 and taking 1 gives alan, while the count covers all 3 rows regardless of the
        // window.
        PaginationData<String> page = repo.paged(sql, NAME, new PaginationForm(1, 1));
        assertEquals(List.of("alan"), page.getData());
        assertEquals(3, page.getCount());
        // Skipping 2 and asking for 5 gives only bob; a window running past the end is cut short.
        page = repo.paged(sql, NAMES, new PaginationForm(2, 5));
        assertEquals(List.of("bob"), page.getData());

        String active = "select * from obnora_user where state = :s order by id";
        // The count uses the same parameters, so it is 2 active rows, not 3.
        page = repo.paged(active, NAME, params("s", "ACTIVE"), new PaginationForm(0, 1));
        assertEquals(List.of("alice"), page.getData());
        assertEquals(2, page.getCount());
        page = repo.paged(active, NAMES, params("s", "ACTIVE"), new PaginationForm(1, 1));
        assertEquals(List.of("bob"), page.getData());
        assertEquals(2, page.getCount());
    }

    @Test
    void nullableMatchesValueOrNullAndEmpty() {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Some binds an equality on u.remark, which only alice's vip meets.
        String sql = "select * from obnora_user u where 1 = 1" + repo.nullable("u", "remark", Some.apply("vip"), params);
        assertEquals(List.of("alice"), repo.list(sql, NAME, params));
        // None matches a null or an empty remark: alan's null and bob's empty string.
        sql = "select * from obnora_user where 1 = 1" + repo.nullable("remark", None.apply(), params) + " order by id";
        assertEquals(List.of("alan", "bob"), repo.list(sql, NAME, params));
    }

    @Test
    void mapperSupportReadsNullsAbsentColumnsAndHundredths() {
        RowMapper<String> remark = (rs, i) -> rs.getString("remark");
        // nullable and ifExist give None for a null remark, ifExist also gives None for nick since
        // the select omits it, and bigDecimalChange reads balance as hundredths, 12345 as 123.45
        // and 0 as 0.00.
        List<List<Object>> rows = repo.list("select id, remark, balance from obnora_user order by id", (rs, i) -> List.of(
                AbstractMapperSupport.nullable("remark", remark, rs, i),
                AbstractMapperSupport.ifExist("remark", remark, rs, i),
                AbstractMapperSupport.ifExist("nick", remark, rs, i),
                AbstractMapperSupport.bigDecimalChange("balance", rs)));
        assertEquals(List.of(Some.apply("vip"), Some.apply("vip"), None.apply(), new BigDecimal("123.45")), rows.get(0));
        assertEquals(List.of(None.apply(), None.apply(), None.apply(), new BigDecimal("0.00")), rows.get(1));
    }
}
