/*
 * Runs bank statement extraction end to end on H2, both as the scheduled job with a month option
 * and as the form job over a date range. It then checks the pull logs, the detail logs and the
 * evp_bkrs rows written. Each test seeds statements for org 100, registers the query plugin,
 * starts a job through schedule or form, and reads results back by the returned task id, which is
 * the batch code on every log row. Schedule tests date their statements from today, because the
 * month option picks this month or last month.
 */
package kd.fi.evp.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.evp.business.execlog.PullDataLogServiceHelper;

/**
 * Bank statements pulled by date: ExtractDataSchedule by month and the form task by date range.
 */
class DateExtractTest extends ExtractTestBase {

    /**
     * First day of the current month. Month option 0 covers this day through the day before the
     * first of next month.
     */
    private static final LocalDate THIS_MONTH = LocalDate.now().withDayOfMonth(1);

    private static void statement(long id, LocalDate bizDate) {
        // Every statement belongs to org 100, with debit 12.5, credit 0 and bill number BS- plus
        // the id.
        sql("INSERT INTO T_BEI_ELECSTATEMENT (FID, FBILLNO, FORGID, FBIZDATE, FDEBITAMOUNT, FCREDITAMOUNT, FDESCRIPTION)"
                + " VALUES (?, ?, 100, ?, 12.5, 0, 'fee')", id, "BS-" + id, Date.valueOf(bizDate));
    }

    private static void assertRange(Row log, LocalDate start, LocalDate end) {
        // Compares both ends of a log's pull range as day text.
        assertEquals(start.toString(), log.getDate("FPSTARTDATE").toString());
        assertEquals(end.toString(), log.getDate("FPENDDATE").toString());
    }

    @Test
    void scheduleByMonthPullsThisMonthsStatements() {
        // One statement today and one on the last day of last month; only the first falls inside
        // month option 0.
        statement(5001, LocalDate.now());
        statement(5002, THIS_MONTH.minusDays(1));
        // Batch size 0 here; batchDataSizeSplitsTheStatements shows how a positive size splits a
        // range into several detail rows.
        plugin(1, "bei_elecstatement", PLUGIN, 0);
        String[] taskId = new String[1];
        // printed captures standard output so the test can check that the schedule job prints no
        // progress. The task id leaves the lambda through a one-element array.
        String out = printed(() -> taskId[0] = schedule("{\"orgs\":\"ORG100\",\"month\":\"0\"}"));

        assertFalse(out.contains("progress"));
        List<Row> logs = logs(taskId[0]);
        assertEquals(1, logs.size());
        Row log = logs.get(0);
        assertEquals("抽取单据、发票", log.getString("FOPNAME"));
        // Org number and name come from the T_BOS_ORG row that ExtractTestBase seeds.
        assertEquals("ORG100", log.getString("FORGNUMBER"));
        assertEquals("Org 100", log.getString("FORGNAME"));
        assertRange(log, THIS_MONTH, THIS_MONTH.plusMonths(1).minusDays(1));
        // Status '3' marks a range that completed and '4' one that failed, as the error tests
        // below show.
        assertEquals("3", log.getString("FEXECSTATUS"));
        // Only 5001 is counted, because 5002 lies outside the range.
        assertEquals(1L, log.getLong("FPULLDATACNT"));
        List<Row> details = details(taskId[0]);
        assertEquals(1, details.size());
        // The detail row points at its log through FLOGID.
        assertEquals(log.getLong("FID"), details.get(0).getLong("FLOGID"));
        assertEquals("3", details.get(0).getString("FEXECSTATUS"));
        assertEquals("bei_elecstatement", details.get(0).getString("FBILLTYPE"));
        assertEquals("evp_bkrs", details.get(0).getString("FBILLTYPENAME"));

        List<Row> bkrs = rows("SELECT * FROM T_EVP_BKRS");
        assertEquals(1, bkrs.size());
        Row row = bkrs.get(0);
        // The copy keeps the source statement id as text in FBILLID and copies the bill number,
        // org, date and amount.
        assertEquals("5001", row.getString("FBILLID"));
        assertEquals("BS-5001", row.getString("FBILLNO"));
        assertEquals(100L, row.getLong("FORGID"));
        assertEquals(LocalDate.now().toString(), row.getDate("FBIZDATE").toString());
        assertEquals(0, new BigDecimal("12.5").compareTo(row.getBigDecimal("FDEBITAMOUNT")));
        // A new copy starts unhandled, not deleted and not booked, and is stamped with the task id
        // as batch code, creator 1 and origin system 1.
        assertEquals("0", row.getString("FISHANDLE"));
        assertEquals(taskId[0], row.getString("FBATCHCODE"));
        assertEquals(1L, row.getLong("FCREATOR"));
        assertEquals(1L, row.getLong("FORIGINSYSID"));
        assertEquals("0", row.getString("FISDELETE"));
        assertEquals("0", row.getString("FHASBEENBOOKED"));
    }

    @Test
    void formByDateRangeRunsOneRangeAMonth() {
        statement(5001, LocalDate.of(2026, 1, 15));
        statement(5002, LocalDate.of(2026, 3, 31));
        plugin(1, "bei_elecstatement", PLUGIN, 0);
        String[] taskId = new String[1];
        String out = printed(() -> taskId[0] = form("{\"orgIds\":[100],\"evpBillType\":\"evp_bkrs\","
                + "\"startDate\":\"2026-01-01\",\"endDate\":\"2026-03-31\"}"));

        // Three months give three progress steps, 1/3, 2/3 and 3/3, printed as 33%, 66% and 100%
        // with the fraction dropped.
        assertTrue(out.contains("progress: 33%") && out.contains("progress: 66%") && out.contains("progress: 100%"));
        List<Row> logs = logs(taskId[0]);
        assertEquals(3, logs.size());
        // One log per calendar month, in month order; February ends on the 28th.
        assertRange(logs.get(0), LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 31));
        assertRange(logs.get(1), LocalDate.of(2026, 2, 1), LocalDate.of(2026, 2, 28));
        assertRange(logs.get(2), LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31));
        // January and March hold one statement each and February holds none.
        assertEquals(Arrays.asList(1L, 0L, 1L), Arrays.asList(logs.get(0).getLong("FPULLDATACNT"),
                logs.get(1).getLong("FPULLDATACNT"), logs.get(2).getLong("FPULLDATACNT")));
        assertEquals(2, rows("SELECT * FROM T_EVP_BKRS").size());

        // A range from and to the middle of a month: later months start on their first day, and
        // the last range ends at endDate.
        statement(5003, LocalDate.of(2026, 2, 5));
        logs = logs(form("{\"orgIds\":[100],\"evpBillType\":\"evp_bkrs\","
                + "\"startDate\":\"2026-01-20\",\"endDate\":\"2026-03-10\"}"));
        // The first range starts at startDate, not at the first of January.
        assertRange(logs.get(0), LocalDate.of(2026, 1, 20), LocalDate.of(2026, 1, 31));
        assertRange(logs.get(1), LocalDate.of(2026, 2, 1), LocalDate.of(2026, 2, 28));
        assertRange(logs.get(2), LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 10));
        // Only 5003 falls in these ranges: 5001 on January 15 is before the January 20 start, and
        // 5002 on March 31 is after the March 10 end.
        assertEquals(Arrays.asList(0L, 1L, 0L), Arrays.asList(logs.get(0).getLong("FPULLDATACNT"),
                logs.get(1).getLong("FPULLDATACNT"), logs.get(2).getLong("FPULLDATACNT")));
    }

    @Test
    void lastMonthAndBothMonths() {
        LocalDate lastMonth = THIS_MONTH.minusMonths(1);
        statement(5001, lastMonth);
        plugin(1, "bei_elecstatement", PLUGIN, 0);

        // Month option 1 pulls last month only: one log from its first day to the day before
        // THIS_MONTH.
        List<Row> logs = logs(schedule("{\"orgs\":\"ORG100\",\"month\":\"1\"}"));
        assertEquals(1, logs.size());
        assertRange(logs.get(0), lastMonth, THIS_MONTH.minusDays(1));
        assertEquals(1L, logs.get(0).getLong("FPULLDATACNT"));

        // Month option 2 pulls last month and then this month, giving one log per month in that
        // order.
        logs = logs(schedule("{\"orgs\":\"ORG100\",\"month\":\"2\"}"));
        assertEquals(2, logs.size());
        assertRange(logs.get(0), lastMonth, THIS_MONTH.minusDays(1));
        assertRange(logs.get(1), THIS_MONTH, THIS_MONTH.plusMonths(1).minusDays(1));
    }

    @Test
    void batchDataSizeSplitsTheStatements() {
        for (long id = 5001; id <= 5003; id++) {
            statement(id, LocalDate.now());
        }
        plugin(1, "bei_elecstatement", PLUGIN, 2);
        String taskId = schedule("{\"orgs\":\"ORG100\",\"month\":\"0\"}");

        List<Row> details = details(taskId);
        // Batch size 2 splits three statements into detail batches of 2 and 1. The second detail
        // has task sequence 2, and the log counts all 3.
        assertEquals(2, details.size());
        assertEquals(2L, details.get(0).getLong("FPULLDATACNT"));
        assertEquals(1L, details.get(1).getLong("FPULLDATACNT"));
        assertEquals(2L, details.get(1).getLong("FTASKSEQ"));
        assertEquals(3L, logs(taskId).get(0).getLong("FPULLDATACNT"));
    }

    @Test
    void rerunReplacesPulledStatementsButLeavesArchivedOnes() {
        statement(5001, LocalDate.now());
        statement(5002, LocalDate.now());
        plugin(1, "bei_elecstatement", PLUGIN, 0);
        schedule("{\"orgs\":\"ORG100\",\"month\":\"0\"}");
        // After the first run, the copy of 5002 is marked archived and each copy gets one
        // attachment.
        long replaced = rows("SELECT FID FROM T_EVP_BKRS WHERE FBILLID = '5001'").get(0).getLong("FID");
        long archived = rows("SELECT FID FROM T_EVP_BKRS WHERE FBILLID = '5002'").get(0).getLong("FID");
        sql("UPDATE T_EVP_BKRS SET FISARCHIVE = '1' WHERE FID = ?", archived);
        sql("INSERT INTO T_BOS_ATTACHMENT VALUES (1, 'evp_bkrs', ?, 'a'), (2, 'evp_bkrs', ?, 'b')",
                String.valueOf(replaced), String.valueOf(archived));

        // The rerun replaces the unarchived copy of 5001 and its attachment with a new row. The
        // archived copy of 5002 keeps its id, its old batch code and its attachment, and only the
        // new copy is counted.
        String taskId = schedule("{\"orgs\":\"ORG100\",\"month\":\"0\"}");

        assertEquals(1L, logs(taskId).get(0).getLong("FPULLDATACNT"));
        List<Row> rows = rows("SELECT * FROM T_EVP_BKRS ORDER BY FBILLID");
        assertEquals(2, rows.size());
        assertNotEquals(replaced, rows.get(0).getLong("FID"));
        assertEquals(taskId, rows.get(0).getString("FBATCHCODE"));
        assertEquals(archived, rows.get(1).getLong("FID"));
        assertNotEquals(taskId, rows.get(1).getString("FBATCHCODE"));
        List<Row> attachments = rows("SELECT FID FROM T_BOS_ATTACHMENT");
        assertEquals(1, attachments.size());
        assertEquals(2L, attachments.get(0).getLong("FID"));
    }

    @Test
    void orgsAndSettingThatEndTheTaskWithoutLog() {
        statement(5001, LocalDate.now());
        plugin(1, "bei_elecstatement", PLUGIN, 0);

        // An unknown org number in the list is skipped while ORG100 still runs; a list of only
        // unknown orgs writes no log.
        assertEquals(1, logs(schedule("{\"orgs\":\"ORG100,NOPE\",\"month\":\"0\"}")).size());
        assertTrue(logs(schedule("{\"orgs\":\"NOPE\",\"month\":\"0\"}")).isEmpty());
        // With pulldata set to 'C', the schedule ends without a log. Rerunning the schema script
        // leaves the changed config row as it is, as the last assertion checks.
        sql("UPDATE T_EVP_SYSCONFIG SET FVALUE = 'C' WHERE FNUMBER = 'pulldata'");
        sql("RUNSCRIPT FROM 'classpath:/schema.sql' CHARSET 'UTF-8'");
        assertTrue(logs(schedule("{\"orgs\":\"ORG100\",\"month\":\"0\"}")).isEmpty());
        assertEquals("C", rows("SELECT FVALUE FROM T_EVP_SYSCONFIG").get(0).getString("FVALUE"));
    }

    @Test
    void queryPluginConfigErrorsFailTheRange() {
        statement(5001, LocalDate.now());
        // A plugin row with enable flag '0' makes the range fail with an error text naming
        // NullPointerException.
        sql("INSERT INTO T_EVP_QUERYINTERFACE VALUES (1, 'bei_elecstatement', ?, 0, '0')", PLUGIN);
        Row log = logs(schedule("{\"orgs\":\"ORG100\",\"month\":\"0\"}")).get(0);
        assertEquals("4", log.getString("FEXECSTATUS"));
        assertTrue(log.getString("FERRORMSG").contains("NullPointerException"));

        // When enabled but with an empty plugin name, the error names the bill type, and the
        // stored text is exactly 1000 characters long.
        sql("UPDATE T_EVP_QUERYINTERFACE SET FENABLE = '1', FPLUGINNAME = ''");
        log = logs(schedule("{\"orgs\":\"ORG100\",\"month\":\"0\"}")).get(0);
        assertEquals("4", log.getString("FEXECSTATUS"));
        assertTrue(log.getString("FERRORMSG").contains("抽取单据bei_elecstatement数据查询插件路径不正确"));
        assertEquals(1000, log.getString("FERRORMSG").length());
        // Neither failure writes any evp_bkrs row.
        assertTrue(rows("SELECT * FROM T_EVP_BKRS").isEmpty());
    }

    @Test
    void detailLogCutsTypeNamesAndErrorText() {
        // Calls the log helper directly, with batch code b1 and no job.
        DynamicObject detail = PullDataLogServiceHelper.createDetailLog("b1", 1L, 1, "bei_elecstatement");
        HashSet<String> types = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            types.add("evp_type_" + i);
        }
        // Ten type names of 10 characters each join to at least 100 characters, and the stored
        // name is cut to 80.
        PullDataLogServiceHelper.successFinishDetail(detail, 0, types);
        assertEquals(80, details("b1").get(0).getString("FBILLTYPENAME").length());

        char[] error = new char[1500];
        Arrays.fill(error, 'e');
        // A 1500-character error is cut to 1000 characters, and the detail is marked failed ('4').
        PullDataLogServiceHelper.failFinishDetail(detail, null, new String(error));
        Row row = details("b1").get(0);
        assertEquals("4", row.getString("FEXECSTATUS"));
        assertEquals(1000, row.getString("FERRORMSG").length());
    }
}
