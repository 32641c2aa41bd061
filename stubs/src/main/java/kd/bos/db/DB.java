/*
 * Stand-in for the host platform's DB: runs SQL through JDBC on the one PostgreSQL database of the
 * settings FI_DB_URL, FI_DB_USER and FI_DB_PASSWORD, whatever the route. Inside a transaction that
 * TX.requiresNew opened on this thread it uses that transaction's connection; outside one, a
 * connection of its own in autocommit. An SQLException comes out as a RuntimeException with the
 * same message.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Opens a connection to the database of the settings. */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(
                setting("FI_DB_URL", "jdbc:postgresql://localhost:5432/fi?stringtype=unspecified"),
                setting("FI_DB_USER", "fi"), setting("FI_DB_PASSWORD", "fi"));
    }

    private static String setting(String name, String byDefault) {
        String value = System.getenv(name);
        return value == null ? byDefault : value;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, new SqlBuilder().append(sql));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return withConnection(connection -> {
            try (PreparedStatement statement = prepare(connection, sql.sql(), sql.params());
                 ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                List<Row> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(new Row(values));
                }
                return new DataSet(rows);
            }
        });
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        withConnection(connection -> {
            try (PreparedStatement statement = prepare(connection, sql.sql(), sql.params())) {
                return statement.executeUpdate();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] values : params) {
                    bind(statement, values);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, values);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
    }

    private static <T> T withConnection(Work<T> work) {
        try {
            Connection current = TX.currentConnection();
            if (current != null) {
                return work.run(current);
            }
            try (Connection own = connect()) {
                return work.run(own);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
