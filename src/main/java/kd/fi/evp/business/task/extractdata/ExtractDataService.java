/*
 * Maps an EVP bill type to its extraction task, and builds the client form for a realtime
 * scheduled job that runs a batch extraction with the caller's parameters and close callback.
 */
package kd.fi.evp.business.task.extractdata;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.evp.common.entity.AccountBookInfo;

public class ExtractDataService {

    /**
     * evp_bkrs and evp_voucher are the only supported types. Any other value, including null,
     * throws a KDBizException whose message contains the requested type.
     */
    public static AbstractExtractBillTask get(String evpBillType, AccountBookInfo acctBook) {
        if ("evp_bkrs".equals(evpBillType)) {
            return new ExtractBKRSTask(acctBook);
        } else if ("evp_voucher".equals(evpBillType)) {
            return new ExtractUpBillByVchTask(acctBook);
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不存在单据类型为%s的数据抽取任务实现", "ExtractDataService_1", "fi-evp-business"), evpBillType));
    }

    /**
     * 批量抽取数据任务
     *
     * @param customParams 任务参数
     */
    public static JobFormInfo generateTask(Map<String, Object> customParams, CloseCallBack closeCallBack) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("evp");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("抽取数据", "ExtractDataService_2", "fi-evp-business"));
        // A newly generated global id becomes the job id, so every call creates a separate job.
        long batchNo = DB.genGlobalLongId();
        jobInfo.setId("" + batchNo);
        // The task and click handlers are named as strings, so renaming those classes breaks the
        // job without a compile error.
        jobInfo.setTaskClassname("kd.fi.evp.business.task.ExtractDataFormTask");
        // Stopping is turned off on both the job and its form, so once started the run cannot be
        // cancelled from the client.
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setParams(customParams);
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(false);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setClickClassName("kd.fi.evp.formplugin.extractdata.FormTaskClick");
        return clientJobInfo;
    }
}
