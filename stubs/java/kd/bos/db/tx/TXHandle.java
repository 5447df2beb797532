/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;

    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
    }

    /**
     * Commits, or rolls back when marked; the enclosing transaction is current again.
     */
    @Override
    public void close() {
        TX.end(this);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
