/*
 * Shared fixture for the extraction tests. Before each test it deletes the rows of every H2 PUBLIC
 * table except system config and origin systems, resets pulldata to A, and seeds org 100. Helpers
 * run SQL on the test route, register query plugins, and start jobs through JobClient.dispatch,
 * either from schedule parameters or from the job that ExtractDataService.generateTask builds. Log
 * and detail rows are read back by batch code, which is the id that dispatch returns.
 */
package kd.fi.evp.business.task;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.fi.evp.business.task.extractdata.ExtractDataService;

/**
 * Jobs started as the platform starts them, on the in-memory H2 database, emptied before each test
 * but for the seed rows.
 */
public abstract class ExtractTestBase {

    /**
     * Class name of the query plugin that every test registers through plugin.
     */
    protected static final String PLUGIN = "kd.bos.ext.fi.evp.impl.BizevpQueryImpl";

    @BeforeEach
    protected void emptyDatabase() {
        // T_EVP_SYSCONFIG and T_EVP_ORIGINSYS are left out, so their seed rows survive between
        // tests; tests that add to them undo it themselves.
        for (Row table : rows("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"
                + " AND TABLE_NAME NOT IN ('T_EVP_SYSCONFIG', 'T_EVP_ORIGINSYS')")) {
            sql("DELETE FROM " + table.getString("TABLE_NAME"));
        }
        // Reset on each run because tests set pulldata to 'B' or 'C', and this table is not
        // emptied.
        sql("UPDATE T_EVP_SYSCONFIG SET FVALUE = 'A' WHERE FNUMBER = 'pulldata'");
        sql("INSERT INTO T_BOS_ORG VALUES (100, 'ORG100', 'Org 100')");
    }

    protected static void sql(String sql, Object... params) {
        // Parameters are bound through SqlBuilder in the order given, so each ? takes the next
        // value.
        DB.execute(DBRoute.of("test"), new SqlBuilder().append(sql, params));
    }

    protected static List<Row> rows(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        // Copies every row into a list so tests can index and count them.
        DB.queryDataSet("test", DBRoute.of("test"), new SqlBuilder().append(sql, params)).forEach(rows::add);
        return rows;
    }

    protected static void plugin(long id, String billType, String pluginName, int batchDataSize) {
        // Columns in order are id, bill type, plugin class, batch size and enabled flag; the flag
        // is always '1' here.
        sql("INSERT INTO T_EVP_QUERYINTERFACE VALUES (?, ?, ?, ?, '1')", id, billType, pluginName, batchDataSize);
    }

    /**
     * Runs ExtractDataSchedule as the scheduler does.
     */
    protected static String schedule(String params) {
        JobInfo jobInfo = new JobInfo();
        // The job runs ExtractDataSchedule with the parsed JSON as its parameters.
        jobInfo.setTaskClassname(ExtractDataSchedule.class.getName());
        jobInfo.setParams(JSON.parseObject(params));
        // The returned string is the task id, which logs and details use as batch code.
        return JobClient.dispatch(jobInfo);
    }

    /**
     * Runs the job that ExtractDataService.generateTask builds, as the job form does.
     */
    protected static String form(String params) {
        // generateTask also takes a CloseCallBack, and an empty one is passed.
        return JobClient.dispatch(ExtractDataService.generateTask(JSON.parseObject(params), new CloseCallBack())
                .getJobInfo());
    }

    protected static List<Row> logs(String taskId) {
        // Ordered by FID, so the indexes used in the tests are stable.
        return rows("SELECT * FROM T_EVP_PULLDATA_LOG WHERE FBATCHCODE = ? ORDER BY FID", taskId);
    }

    protected static List<Row> details(String taskId) {
        return rows("SELECT * FROM T_EVP_PULLDATA_LOGDETAIL WHERE FBATCHCODE = ? ORDER BY FID", taskId);
    }

    /**
     * @return what the work printed to standard output
     */
    protected static String printed(Runnable work) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Auto-flush is on, and the previous stream is restored in finally even when work throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            work.run();
        } finally {
            System.setOut(out);
        }
        // Decoded with the platform default charset, the same one the PrintStream wrote with.
        return bytes.toString();
    }
}
