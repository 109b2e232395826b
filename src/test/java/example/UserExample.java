/*
 * Builds a JdbcTemplate from environment settings, recreates the example table, inserts four
 * users, updates one and runs a paged search, printing each result. The forms carry annotations
 * naming the table, columns and search conditions, and the repository passes them to inherited
 * helpers, so it writes SQL only for its find and search queries.
 */
package example;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.val;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import top.obnora.core.AbstractOption;
import top.obnora.core.Column;
import top.obnora.core.None;
import top.obnora.core.QueryColumn;
import top.obnora.core.Some;
import top.obnora.core.Table;
import top.obnora.core.Units;
import top.obnora.jdbc.MysqlJDBCSupport;
import top.obnora.repository.PaginationData;
import top.obnora.repository.PaginationForm;

/**
 * A repository over one MariaDB table, as a user of the library writes it. Run it with
 * {@code mvn -q test-compile exec:java}; settings DB_URL, DB_USER and DB_PASSWORD.
 */
public class UserExample {
    /**
     * userName is written to user_name, the snake case of its name; remark is the only nullable
     * column, so a null remark is written as null rather than left out.
     */
    @Getter
    @AllArgsConstructor
    @Table(name = "example_user")
    public static class UserForm {
        @Column
        private String userName;
        /**
         * An empty Option leaves city out of the statement, which is why the update below keeps
         * Paris.
         */
        @Column
        private AbstractOption<String> city;
        /**
         * Written as its fen count, so 1250 lands in the bigint column as 1250.
         */
        @Column
        private Units.Money balance;
        @Column(nullable = true)
        private String remark;
    }

    /**
     * A getter adds its condition only when its Option holds a value; an empty Option adds
     * nothing.
     */
    @AllArgsConstructor
    public static class UserSearch {
        private final AbstractOption<String> name;
        private final AbstractOption<String> city;

        /**
         * PREFIX_LIKE turns a into the parameter a%, so only names starting with a match.
         */
        @QueryColumn(alias = "u", name = "user_name", method = QueryColumn.Method.PREFIX_LIKE)
        public AbstractOption<String> getName() {
            return name;
        }

        /**
         * Default EQUAL on u.city; the column name comes from the property, city.
         */
        @QueryColumn(alias = "u")
        public AbstractOption<String> getCity() {
            return city;
        }
    }

    public static class UserRepository extends MysqlJDBCSupport {
        /**
         * Reads all five columns by name, so every query using it must select them, as select *
         * does.
         */
        private static final RowMapper<String> ROW = (rs, i) -> String.format("#%d %s, %s, %d fen, remark %s",
                rs.getLong("id"), rs.getString("user_name"), rs.getString("city"), rs.getLong("balance"), rs.getString("remark"));

        public UserRepository(JdbcTemplate db) {
            super(db, new NamedParameterJdbcTemplate(db));
        }

        public void createTable() {
            // Dropping first gives each run an empty table whose generated ids start again at 1.
            execute("drop table if exists example_user");
            execute("create table example_user (id bigint primary key auto_increment, user_name varchar(64), "
                    + "city varchar(64), balance bigint, remark varchar(64))");
        }

        public long add(UserForm form) {
            return autoIncreaseInsert(form);
        }

        public long addWithSnowflakeId(UserForm form) {
            // The inserted row lands under the returned id, which find then uses.
            return autoInsert(form);
        }

        public int change(long id, UserForm form) {
            // Returns how many rows the update changed.
            return autoUpdate(id, form);
        }

        public AbstractOption<String> find(long id) {
            // Some with the formatted row when the id exists, None otherwise.
            return option("select * from example_user where id = :id", ROW, new MapSqlParameterSource("id", id));
        }

        public PaginationData<String> search(UserSearch search, AbstractOption<String> remark, PaginationForm page) {
            val params = new MapSqlParameterSource();
            // The always-true 1 = 1 lets the condition fragments be appended after it, whether the
            // search adds any or none.
            String sql = "select * from example_user u where 1 = 1" + SEARCH_FORM_CONDITION.apply(params, search)
                    + nullable("u", "remark", remark, params) + " order by u.id";
            // Gives the window's rows, ordered by id, plus the count of all matching rows.
            return paged(sql, ROW, params, page);
        }
    }

    public static void main(String[] args) {
        // Each setting falls back to a local MariaDB default when its variable is unset.
        val db = new JdbcTemplate(new DriverManagerDataSource(
                Objects.requireNonNullElse(System.getenv("DB_URL"), "jdbc:mariadb://127.0.0.1:3306/test"),
                Objects.requireNonNullElse(System.getenv("DB_USER"), "root"),
                Objects.requireNonNullElse(System.getenv("DB_PASSWORD"), "")));
        val users = new UserRepository(db);
        users.createTable();

        // ann gets id 1 because the table was just recreated.
        long ann = users.add(new UserForm("ann", Some.apply("Paris"), new Units.Money(1250), null));
        users.add(new UserForm("andy", Some.apply("Paris"), new Units.Money(300), "vip"));
        users.add(new UserForm("bea", Some.apply("Rome"), new Units.Money(0), null));
        long amy = users.addWithSnowflakeId(new UserForm("amy", Some.apply("Paris"), new Units.Money(99), null));
        System.out.println("Inserted: " + users.find(ann).orNull() + " | " + users.find(amy).orNull());

        // Null userName and None city are left out, balance becomes 2000 fen, and the nullable
        // remark is written as null.
        users.change(ann, new UserForm(null, None.apply(), new Units.Money(2000), null));
        System.out.println("Updated:  " + users.find(ann).orNull());

        // Prefix a and Paris match ann, andy and amy; the None remark keeps only rows with a null
        // or empty remark, dropping andy's vip, so the count is 2.
        val page = users.search(new UserSearch(Some.apply("a"), Some.apply("Paris")), None.apply(), new PaginationForm(0, 10));
        System.out.println("Found " + page.getCount() + " with a name starting with a, in Paris and no remark:");
        page.getData().forEach(row -> System.out.println("  " + row));
    }
}
