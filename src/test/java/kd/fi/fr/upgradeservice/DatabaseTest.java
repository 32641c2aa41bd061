package kd.fi.fr.upgradeservice;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.db.DB;

/**
 * Tests against the database of the settings, whose tables are made anew from schema.sql before
 * each test.
 */
abstract class DatabaseTest {

    @BeforeEach
    void loadSchema() throws Exception {
        byte[] schema = DatabaseTest.class.getResourceAsStream("/schema.sql").readAllBytes();
        exec("drop schema public cascade; create schema public; " + new String(schema, StandardCharsets.UTF_8));
    }

    static void exec(String sql) throws SQLException {
        try (Connection connection = DB.connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** The rows that the query gives, joined by ", ", each its values joined by " ". */
    static String query(String sql) throws SQLException {
        try (Connection connection = DB.connect(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            StringJoiner rows = new StringJoiner(", ");
            while (resultSet.next()) {
                StringJoiner row = new StringJoiner(" ");
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.add(String.valueOf(resultSet.getObject(i)));
                }
                rows.add(row.toString());
            }
            return rows.toString();
        }
    }

    /** Makes the database refuse every update of a row of the table for which the condition holds. */
    static void refuseUpdates(String table, String condition) throws SQLException {
        exec("create function refuse_update() returns trigger language plpgsql as $$ begin if " + condition
                + " then raise exception 'refused by test'; end if; return new; end $$;"
                + "create trigger refuse_update before update on " + table
                + " for each row execute function refuse_update()");
    }
}
