/*
 * Stand-in for the host platform's TXHandle: a transaction that TX.requiresNew opened. close()
 * commits it, or rolls it back when it was marked, ends its connection and gives the thread back
 * to the transaction that was open before.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    final Connection connection;

    private final TXHandle outer;

    private boolean rollback;

    TXHandle(Connection connection, TXHandle outer) {
        this.connection = connection;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try (connection) {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            TX.CURRENT.set(outer);
        }
    }
}
