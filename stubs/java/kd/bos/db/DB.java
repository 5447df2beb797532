/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;

/**
 * One H2 database, at the JDBC URL of the system property kd.db.url. Its first connection runs
 * platform.sql and the app's schema.sql.
 */
public class DB {

    private static JdbcConnectionPool pool;

    /**
     * Work on a connection.
     */
    public interface SqlWork<T> {
        T apply(Connection connection) throws SQLException;
    }

    public static long genGlobalLongId() {
        return call(DB::nextId);
    }

    /**
     * This stub ignores both algoKey and route, and every query goes to the one H2 database,
     * whereas the platform's DB uses the route to choose the database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        List<Map<String, Object>> rows = call(c -> rows(c, sql.getSql(), sql.getParams()));
        return new DataSet(rows.stream().map(Row::new).collect(Collectors.toList()));
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        call(c -> update(c, sql.getSql(), sql.getParams()));
    }

    /**
     * A new connection that does not commit by itself.
     */
    public static Connection open() {
        try {
            Connection connection = pool().getConnection();
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    /**
     * Runs the work in the current transaction; outside any, on a connection of its own that
     * commits when the work ends.
     */
    public static <T> T call(SqlWork<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.apply(tx.getConnection());
            }
            try (Connection connection = open()) {
                try {
                    T result = work.apply(connection);
                    connection.commit();
                    return result;
                } catch (SQLException | RuntimeException e) {
                    connection.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static long nextId(Connection connection) throws SQLException {
        return ((Number) rows(connection, "SELECT NEXT VALUE FOR SEQ_GLOBAL_ID ID", new ArrayList<>())
                .get(0).get("ID")).longValue();
    }

    /**
     * @return the rows, each keyed by column label, ignoring case
     */
    public static List<Map<String, Object>> rows(Connection connection, String sql, List<Object> params)
            throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    public static int update(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    /**
     * Booleans are bound as '1' or '0', dates as timestamps.
     */
    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params)
            throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value != null && value.getClass() == Date.class) {
                value = new Timestamp(((Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
        return statement;
    }

    private static synchronized JdbcConnectionPool pool() throws SQLException {
        if (pool == null) {
            JdbcConnectionPool created = JdbcConnectionPool.create(
                    System.getProperty("kd.db.url", "jdbc:h2:mem:evp;DB_CLOSE_DELAY=-1"), "sa", "");
            try (Connection connection = created.getConnection()) {
                for (String script : new String[]{"/platform.sql", "/schema.sql"}) {
                    try (Reader reader = new InputStreamReader(DB.class.getResourceAsStream(script),
                            StandardCharsets.UTF_8)) {
                        RunScript.execute(connection, reader);
                    } catch (java.io.IOException e) {
                        throw new SQLException(e);
                    }
                }
            }
            pool = created;
        }
        return pool;
    }
}
