/*
 * Tests the extraction service's two entry points. `get` maps a bill type string to its extraction
 * task and rejects an unknown type with a KDBizException. `generateTask` wraps the request
 * parameters in a realtime job form. The second test seeds data through the base class's `sql` and
 * `plugin` helpers, dispatches the built job, and checks that the extracted row carries the job's
 * task id as its batch code.
 */
package kd.fi.evp.business.task.extractdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.evp.business.task.ExtractTestBase;
import kd.fi.evp.common.entity.AccountBookInfo;

class ExtractDataServiceTest extends ExtractTestBase {

    @Test
    void getGivesTheTaskOfTheBillType() {
        AccountBookInfo book = new AccountBookInfo();
        assertTrue(ExtractDataService.get("evp_bkrs", book) instanceof ExtractBKRSTask);
        assertTrue(ExtractDataService.get("evp_voucher", book) instanceof ExtractUpBillByVchTask);
        // An unknown type, here one letter off evp_bkrs, must throw, and the message must contain
        // that type.
        KDBizException error = assertThrows(KDBizException.class, () -> ExtractDataService.get("evp_bker", book));
        assertTrue(error.getMessage().contains("evp_bker"));
    }

    @Test
    void generateTaskBuildsTheJobThatRunsTheExtraction() {
        // Org 100 and a date inside the February range of the params below make this statement row
        // the one the job should extract into T_EVP_BKRS as bill 5001.
        sql("INSERT INTO T_BEI_ELECSTATEMENT (FID, FBILLNO, FORGID, FBIZDATE) VALUES (5001, 'BS-5001', 100, DATE '2026-02-03')");
        plugin(1, "bei_elecstatement", PLUGIN, 0);
        Map<String, Object> params = JSON.parseObject("{\"orgIds\":[100],\"evpBillType\":\"evp_bkrs\","
                + "\"startDate\":\"2026-02-01\",\"endDate\":\"2026-02-28\"}");
        CloseCallBack callBack = new CloseCallBack();

        JobFormInfo formInfo = ExtractDataService.generateTask(params, callBack);
        JobInfo jobInfo = formInfo.getJobInfo();
        assertEquals("kd.fi.evp.business.task.ExtractDataFormTask", jobInfo.getTaskClassname());
        assertEquals("evp", jobInfo.getAppId());
        assertEquals(JobType.REALTIME, jobInfo.getJobType());
        // 1 is the fixed user id given by the RequestContext stub, so the job runs as the current
        // user.
        assertEquals(1L, jobInfo.getRunByUserId());
        // assertSame checks that the job holds the very map passed in, not a copy of it.
        assertSame(params, jobInfo.getParams());
        assertFalse(jobInfo.isCanStop());
        // A second call with the same arguments must still give a new job id.
        assertNotEquals(jobInfo.getId(), ExtractDataService.generateTask(params, callBack).getJobInfo().getId());
        assertTrue(formInfo.isCanBackground());
        assertFalse(formInfo.isCanStop());
        assertSame(callBack, formInfo.getCloseCallBack());
        assertEquals("kd.fi.evp.formplugin.extractdata.FormTaskClick", formInfo.getClickClassName());

        // The task id returned by dispatch must come back as the batch code of the row the
        // extraction wrote.
        String taskId = JobClient.dispatch(jobInfo);
        assertEquals(taskId, rows("SELECT FBATCHCODE FROM T_EVP_BKRS WHERE FBILLID = '5001'").get(0).getString("FBATCHCODE"));
    }
}
