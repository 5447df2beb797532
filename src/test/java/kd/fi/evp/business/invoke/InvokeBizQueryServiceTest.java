/*
 * Checks InvokeBizQueryService against the H2 tables that ExtractTestBase empties before each
 * test. It covers id and JSON pulls through the query plugin, invoice lookup by seqno, and the two
 * archive calls, which resolve a class from a name string. Archiver returns fixed objects, so
 * assertSame can tell which of its methods was invoked.
 */
package kd.fi.evp.business.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.evp.model.ArchiveParamVo;
import kd.bos.ext.fi.evp.model.ArchiveReturnVo;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.ext.fi.evp.model.ReverseParamVo;
import kd.fi.evp.business.task.ExtractTestBase;

class InvokeBizQueryServiceTest extends ExtractTestBase {

    /**
     * An archive service as callers hand one in.
     */
    public static class Archiver {

        /**
         * Two distinct instances, one returned by doArchive and one by reverseArchive. The tests
         * compare identity, not contents.
         */
        static final ArchiveReturnVo ARCHIVED = new ArchiveReturnVo();

        static final ArchiveReturnVo REVERSED = new ArchiveReturnVo();

        public ArchiveReturnVo doArchive(ArchiveParamVo param) {
            return ARCHIVED;
        }

        public ArchiveReturnVo reverseArchive(ReverseParamVo param) {
            return REVERSED;
        }
    }

    @Test
    void pullEvpIdListAsksThePluginForTheOrgsStatements() throws Exception {
        // Of the three statements, only 5001 is both in org 100 and dated inside February; 5002 is
        // in March and 5003 belongs to org 200.
        sql("INSERT INTO T_BEI_ELECSTATEMENT (FID, FORGID, FBIZDATE) VALUES (5001, 100, DATE '2026-02-03'),"
                + " (5002, 100, DATE '2026-03-01'), (5003, 200, DATE '2026-02-03')");
        List<Long> ids = InvokeBizQueryService.pullEvpIdList(100L, Date.valueOf("2026-02-01"), Date.valueOf("2026-02-28"), PLUGIN);
        assertEquals(Collections.singletonList(5001L), ids);
    }

    @Test
    void pullEvpJsonListAsksThePluginForTheBills() throws Exception {
        // Both bills are in org 100, but the parameter asks only for id 800, so the result must
        // hold just that key.
        sql("INSERT INTO T_CAS_RECBILL (FID, FBILLNO, FORGID) VALUES (800, 'RB-800', 100), (801, 'RB-801', 100)");
        PullevpDataParam param = new PullevpDataParam();
        param.setBillType("cas_recbill");
        param.setBillIds(new HashSet<>(Collections.singletonList(800L)));
        Map<Long, List<JSONObject>> bills = InvokeBizQueryService.pullEvpJsonList(param, PLUGIN);
        assertEquals(Collections.singleton(800L), bills.keySet());
        // Each id maps to a list of JSON rows whose keys are lower-case field names, such as
        // billno for FBILLNO.
        assertEquals("RB-800", bills.get(800L).get(0).getString("billno"));
    }

    @Test
    void getSeqNoAndJsonAsksTheInvoiceService() throws Exception {
        // A null map gives an empty result rather than an exception.
        assertTrue(InvokeBizQueryService.getSeqNoAndJson(null).isEmpty());
        sql("INSERT INTO T_RIM_INVOICE (FID, FSEQNO, FINVOICECODE) VALUES (950, 'S900', '0440'), (951, 'S901', '0441')");
        JSONObject bill = new JSONObject();
        bill.put("seqno", "S900");
        // Only seqno S900, carried by the bill JSON, is asked for, so invoice S901 stays out and
        // the result is keyed by seqno.
        Map<String, JSONObject> invoices = InvokeBizQueryService.getSeqNoAndJson(
                Collections.singletonMap(900L, Collections.singletonList(bill)));
        assertEquals(Collections.singleton("S900"), invoices.keySet());
        assertEquals("0440", invoices.get("S900").getString("invoicecode"));
    }

    @Test
    void archiveCallsTheNamedClass() throws Exception {
        // The nested class is passed by its binary name with a $, as Class.getName gives it.
        assertSame(Archiver.ARCHIVED, InvokeBizQueryService.archive(new ArchiveParamVo(), Archiver.class.getName()));
        // An unknown class name surfaces from archive as ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> InvokeBizQueryService.archive(new ArchiveParamVo(), "no.such.Archiver"));
    }

    @Test
    void reverseArchiveCallsTheNamedClass() throws Exception {
        assertSame(Archiver.REVERSED, InvokeBizQueryService.reversearchive(new ReverseParamVo(), Archiver.class.getName()));
        // Object has no reverseArchive method, so the call fails with NoSuchMethodException. This
        // shows the method is looked up by name on the resolved class.
        assertThrows(NoSuchMethodException.class,
                () -> InvokeBizQueryService.reversearchive(new ReverseParamVo(), Object.class.getName()));
    }
}
