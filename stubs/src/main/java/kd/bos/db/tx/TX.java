/*
 * Stand-in for the host platform's TX: requiresNew opens a new connection with a transaction of
 * its own, which DB uses on this thread until its handle is closed.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew(String name) {
        try {
            Connection connection = DB.connect();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, CURRENT.get());
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The connection of the transaction open on this thread, or null. */
    public static Connection currentConnection() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection;
    }
}
