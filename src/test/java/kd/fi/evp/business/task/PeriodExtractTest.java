/*
 * Runs voucher extraction end to end on H2 by accounting period, both as the scheduled job with a
 * period option and as the form job over a period range. It then checks the logs and the evp
 * voucher, bker and invoice rows. The fixture seeds one book for org 100 whose current period is
 * December, one voucher linked through dap_tracker to a receipt and a payable bill, and an invoice
 * matching that bill's seqno. Each period writes a voucher log and a bill log, and by FID the bill
 * log comes first.
 */
package kd.fi.evp.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;

/**
 * Ledger vouchers and the bills linked to them pulled by period: ExtractDataSchedule by period and
 * the form task by period range.
 */
class PeriodExtractTest extends ExtractTestBase {

    /**
     * Period option 0, with org, book type and period type given by number. The only quoted 0 is
     * the period option, which previousAndBothPeriods replaces.
     */
    private static final String SCHEDULE = "{\"orgs\":\"ORG100\",\"period\":\"0\",\"booktypenumber\":\"BT1\","
            + "\"periodtypenumber\":\"PT1\"}";

    /**
     * Org 100's book of type 10 with monthly periods November (1), its adjustment (2) and December
     * (3), the current one; voucher 700 of December is linked to receipt 800 and payable bill 900,
     * whose invoice is S900.
     */
    @BeforeEach
    void bookAndVouchers() {
        sql("INSERT INTO T_BD_ACCOUNTBOOKSTYPE VALUES (10, 'BT1', 'Main book', '1')");
        sql("INSERT INTO T_BD_PERIOD_TYPE VALUES (20, 'PT1', 'Monthly'), (21, 'PT2', 'Weekly')");
        // Period 2 is an adjustment period (flag '1') beginning on November 30, so by begin date
        // it sits between November and December, yet previous-period lookups and ranges leave it
        // out.
        sql("INSERT INTO T_BD_PERIOD VALUES (1, '2026-11', 'Nov', 20, DATE '2026-11-01', DATE '2026-11-30', '0'),"
                + " (2, '2026-11A', 'Nov adj', 20, DATE '2026-11-30', DATE '2026-11-30', '1'),"
                + " (3, '2026-12', 'Dec', 20, DATE '2026-12-01', DATE '2026-12-31', '0')");
        // Book 30 belongs to org 100, has book type 10 and period type 20, and its current period
        // is 3.
        sql("INSERT INTO T_GL_ACCOUNTBOOK VALUES (30, 'BOOK100', 100, 10, 20, 3, 40)");
        sql("INSERT INTO T_BD_ACCOUNTVIEW VALUES (50, '1002', 'Bank', 'Cash_Bank', 40), (51, '6001', 'Sales', 'Sales', 40)");
        sql("INSERT INTO T_GL_VOUCHER VALUES (700, 'V-700', 100, 10, 3, DATE '2026-12-10', 1, 'sale', 'C', '1')");
        sql("INSERT INTO T_GL_VOUCHERENTRY VALUES (7001, 700, 1, '1', 100, 0, 50), (7002, 700, 2, '0', 0, 100, 51)");
        sql("INSERT INTO T_CAS_RECBILL VALUES (800, 'RB-800', 100, DATE '2026-12-10', 100, 'ACME', 'bker_receiver')");
        sql("INSERT INTO T_AP_FINAPBILL VALUES (900, 'AP-900', 100, DATE '2026-12-10', 50, 'S900', 700,"
                + " 'inv_ord_receiver')");
        // Both bills point to voucher 700 and have no external voucher id.
        sql("INSERT INTO T_DAP_TRACKER VALUES (1, 'cas_recbill', 800, 700, NULL), (2, 'ap_finapbill', 900, 700, NULL)");
        sql("INSERT INTO T_RIM_INVOICE VALUES (950, 'S900', '0440', '12345678', 50, DATE '2026-12-09')");
        sql("INSERT INTO T_RIM_INVOICEENTRY VALUES (9501, 950, 1, 'paper', 50)");
        plugin(2, "cas_recbill", PLUGIN, 0);
        plugin(3, "ap_finapbill", PLUGIN, 0);
    }

    @Test
    void schedulePullsVouchersThenTheirBills() {
        String taskId = schedule(SCHEDULE);

        List<Row> logs = logs(taskId);
        assertEquals(2, logs.size());
        // The voucher log is second by FID and the bill log first.
        Row vchLog = logs.get(1);
        assertEquals("抽取总账凭证", vchLog.getString("FOPNAME"));
        assertEquals("3", vchLog.getString("FEXECSTATUS"));
        assertEquals(1L, vchLog.getLong("FPULLDATACNT"));
        Row billLog = logs.get(0);
        assertEquals("2026-12", billLog.getString("FPERIODNUMBER"));
        assertEquals("Main book", billLog.getString("FBOOKTYPE"));
        assertEquals("3", billLog.getString("FEXECSTATUS"));
        // Two bills were pulled for period 2026-12: the receipt and the payable bill.
        assertEquals(2L, billLog.getLong("FPULLDATACNT"));

        Row vch = rows("SELECT * FROM T_EVP_VOUCHER").get(0);
        assertEquals("700", vch.getString("FBILLID"));
        // The ledger voucher id is kept both as text in FBILLID and as a number in FXHVOUCHERID.
        assertEquals(700L, vch.getLong("FXHVOUCHERID"));
        assertEquals("V-700", vch.getString("FVOUCHERNO"));
        // '1' once the voucher's linked bills were saved.
        assertEquals("1", vch.getString("FHASPULLBILL"));
        List<Row> entries = rows("SELECT * FROM T_EVP_VOUCHERENTRY ORDER BY FSEQ");
        assertEquals("1", entries.get(0).getString("FAMOUNTDC"));
        assertEquals("0", entries.get(1).getString("FAMOUNTDC"));
        assertEquals(0, new BigDecimal(100).compareTo(entries.get(1).getBigDecimal("FBOOKEDAMOUNT")));
        assertEquals("Cash", entries.get(0).getString("FGLACCOUNTNAME"));
        assertEquals("Bank", entries.get(0).getString("FDETAILACCOUNTNAME"));

        Row bker = rows("SELECT * FROM T_EVP_BKER").get(0);
        assertEquals("700", bker.getString("FVOUCHERID"));
        // The receipt lands in T_EVP_BKER, matching the bker_receiver value seeded on receipt 800,
        // and keeps the voucher id and its own type, id and number as direct bill.
        assertEquals("cas_recbill", bker.getString("FDIRECTBILLTYPE"));
        assertEquals(800L, bker.getLong("FDIRECTBILLID"));
        assertEquals("RB-800", bker.getString("FDIRECTBILLNO"));
        assertEquals("1", bker.getString("FHASBEENBOOKED"));
        assertEquals("ACME", bker.getString("FPAYERNAME"));
        Row invoice = rows("SELECT * FROM T_EVP_INVOICE").get(0);
        assertEquals("700", invoice.getString("FVOUCHERID"));
        assertEquals("ap_finapbill", invoice.getString("FDIRECTBILLTYPE"));
        // The invoice seqno is code 0440 followed by number 12345678 from T_RIM_INVOICE, not the
        // S900 carried by the payable bill.
        assertEquals("044012345678", invoice.getString("FSEQNO"));
        assertEquals("2026-12-09", invoice.getDate("FINVOICEDATE").toString());
        assertEquals("paper", rows("SELECT * FROM T_EVP_INVOICEENTRY").get(0).getString("FGOODSNAME"));
    }

    @Test
    void formByPeriodRangeLeavesAdjustmentPeriodsOut() {
        // The range from period 1 to 3 of type 20 writes four logs, a pair each for November and
        // December; adjustment period 2 gets none.
        String taskId = form("{\"orgIds\":[100],\"evpBillType\":\"evp_voucher\",\"filterType\":\"period\","
                + "\"bookType\":10,\"periodtype\":20,\"beginPeriod\":1,\"endPeriod\":3}");

        List<Row> logs = logs(taskId);
        assertEquals(4, logs.size());
        assertEquals("2026-11", logs.get(0).getString("FPERIODNUMBER"));
        // November's range ends on its end date.
        assertEquals("2026-11-30", logs.get(0).getDate("FPENDDATE").toString());
        assertEquals("2026-12", logs.get(2).getString("FPERIODNUMBER"));
        assertEquals(2L, logs.get(2).getLong("FPULLDATACNT"));
        // Only December has linked bills: two of them, giving one bker row.
        assertEquals(1, rows("SELECT * FROM T_EVP_BKER").size());
    }

    @Test
    void rerunCopiesNothingTwice() {
        schedule(SCHEDULE);
        // The second run counts 0 in both logs, and each table still holds one row.
        String taskId = schedule(SCHEDULE);

        assertEquals(0L, logs(taskId).get(0).getLong("FPULLDATACNT"));
        assertEquals(0L, logs(taskId).get(1).getLong("FPULLDATACNT"));
        assertEquals(1, rows("SELECT * FROM T_EVP_VOUCHER").size());
        assertEquals(1, rows("SELECT * FROM T_EVP_BKER").size());
        assertEquals(1, rows("SELECT * FROM T_EVP_INVOICE").size());
    }

    @Test
    void failedVoucherBatchFailsTheVoucherLog() {
        // A check constraint that rejects V-700 makes the voucher save fail. It is dropped in
        // finally because emptyDatabase deletes rows but does not undo schema changes.
        sql("ALTER TABLE T_EVP_VOUCHER ADD CONSTRAINT TEST_NO_V700 CHECK (FBILLNO <> 'V-700')");
        try {
            List<Row> logs = logs(schedule(SCHEDULE));
            assertEquals("4", logs.get(1).getString("FEXECSTATUS"));
            // The log carries the generic text 'has exception', while its detail row carries the
            // database message naming the constraint.
            assertEquals("has exception", logs.get(1).getString("FERRORMSG"));
            assertTrue(details(logs.get(1).getString("FBATCHCODE")).get(0).getString("FERRORMSG").contains("TEST_NO_V700"));
        } finally {
            sql("ALTER TABLE T_EVP_VOUCHER DROP CONSTRAINT TEST_NO_V700");
        }
    }

    @Test
    void billThatFailsToSaveKeepsItsVoucherUnpulled() {
        // Rejects receipt RB-800 in T_EVP_BKER only, so the invoice still saves.
        sql("ALTER TABLE T_EVP_BKER ADD CONSTRAINT TEST_NO_RB800 CHECK (FBILLNO <> 'RB-800')");
        try {
            String taskId = schedule(SCHEDULE);
            Row detail = details(taskId).get(1);
            assertEquals("4", detail.getString("FEXECSTATUS"));
            // The second detail is the failed bill batch, and its error is prefixed with billId=
            // and the bill number.
            assertTrue(detail.getString("FERRORMSG").startsWith("billId=RB-800:"));
            assertEquals("4", logs(taskId).get(0).getString("FEXECSTATUS"));
            // The voucher keeps FHASPULLBILL '0' because one of its bills failed.
            assertEquals("0", rows("SELECT FHASPULLBILL FROM T_EVP_VOUCHER").get(0).getString("FHASPULLBILL"));
            assertEquals(1, rows("SELECT * FROM T_EVP_INVOICE").size());
        } finally {
            sql("ALTER TABLE T_EVP_BKER DROP CONSTRAINT TEST_NO_RB800");
        }
    }

    @Test
    void voucherOfAnotherSystemReachesBillsThroughItsExternalId() {
        // pulldata 'B', a second origin system that is not the default, and an existing evp
        // voucher whose FBILLID is the external id EXT-1.
        sql("UPDATE T_EVP_SYSCONFIG SET FVALUE = 'B' WHERE FNUMBER = 'pulldata'");
        sql("INSERT INTO T_EVP_ORIGINSYS VALUES (2, 'other', 'Other', '0')");
        sql("INSERT INTO T_EVP_VOUCHER (FID, FORGID, FPERIODID, FBILLID, FXHVOUCHERID, FORIGINSYSID)"
                + " VALUES (60, 100, 3, 'EXT-1', 0, 2)");
        // The tracker now links receipt 800 by external voucher id EXT-1, and the payable bill's
        // link is removed.
        sql("UPDATE T_DAP_TRACKER SET FEXTVOUCHERID = 'EXT-1' WHERE FID = 1");
        sql("DELETE FROM T_DAP_TRACKER WHERE FID = 2");
        try {
            String taskId = schedule(SCHEDULE);

            // Only one log row is written, and the receipt's copy carries EXT-1 as its voucher id.
            assertEquals(1, logs(taskId).size());
            assertEquals("EXT-1", rows("SELECT FVOUCHERID FROM T_EVP_BKER").get(0).getString("FVOUCHERID"));
            assertEquals("1", rows("SELECT FHASPULLBILL FROM T_EVP_VOUCHER").get(0).getString("FHASPULLBILL"));
        } finally {
            // Origin system 2 is deleted in finally because T_EVP_ORIGINSYS is not emptied between
            // tests.
            sql("DELETE FROM T_EVP_ORIGINSYS WHERE FID = 2");
        }
    }

    @Test
    void previousAndBothPeriods() {
        // Option 1 pulls only the previous period, November, skipping the adjustment period.
        List<Row> logs = logs(schedule(SCHEDULE.replace("\"0\"", "\"1\"")));
        assertEquals(2, logs.size());
        assertEquals("2026-11", logs.get(0).getString("FPERIODNUMBER"));

        // Option 2 pulls the current period and then the previous one, so four logs with
        // December's pair first.
        logs = logs(schedule(SCHEDULE.replace("\"0\"", "\"2\"")));
        assertEquals(4, logs.size());
        assertEquals("2026-12", logs.get(0).getString("FPERIODNUMBER"));
        assertEquals("2026-11", logs.get(2).getString("FPERIODNUMBER"));
    }

    @Test
    void orgsAndTypesThatAreSkippedOrEndTheTask() {
        sql("INSERT INTO T_BOS_ORG VALUES (200, 'ORG200', 'Org 200'), (300, 'ORG300', 'Org 300')");
        // Org 200's book uses period type 21, not PT1, so org 200 is skipped and only ORG100
        // writes logs.
        sql("INSERT INTO T_GL_ACCOUNTBOOK VALUES (31, 'BOOK200', 200, 10, 21, 3, 40)");
        List<Row> logs = logs(schedule(SCHEDULE.replace("ORG100", "ORG100,ORG200")));
        assertEquals(2, logs.size());
        assertEquals("ORG100", logs.get(0).getString("FORGNUMBER"));

        // Org 300 has no book of the Main book type, so the job throws KDBizException naming the
        // book type, and the failing run leaves no log rows: the table still holds only the first
        // run's two.
        KDBizException error = assertThrows(KDBizException.class,
                () -> schedule(SCHEDULE.replace("ORG100", "ORG100,ORG300")));
        assertTrue(error.getMessage().contains("Main book"));
        assertEquals(2, rows("SELECT FID FROM T_EVP_PULLDATA_LOG").size());

        // An unknown book type number or period type number ends the task with no log.
        assertTrue(logs(schedule(SCHEDULE.replace("BT1", "NOPE"))).isEmpty());
        assertTrue(logs(schedule(SCHEDULE.replace("PT1", "NOPE"))).isEmpty());
    }
}
