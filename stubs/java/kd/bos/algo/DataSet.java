/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * The rows of a query, read in full.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
