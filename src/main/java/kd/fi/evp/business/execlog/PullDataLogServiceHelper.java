/*
 * Writes run records for data-pull jobs into two log entities: one header row per task run, and
 * detail rows that point to a header through logid. A create method fills a new row, stamps its
 * start time, sets execstatus to "2" and inserts it. The matching finish method later sets
 * execstatus to "3" or "4", the end time and counts or error text, then updates the same object.
 * Every insert and update goes through commitWithTx, so each write commits in its own transaction,
 * and a failed write is logged and yields null instead of throwing.
 */
package kd.fi.evp.business.execlog;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.evp.common.entity.AccountBookInfo;

public class PullDataLogServiceHelper {

    private static Log logger = LogFactory.getLog(PullDataLogServiceHelper.class);

    /**
     * Header entity; its rows are the objects createTaskLog returns and the task finish methods
     * take back.
     */
    private static final String ENTITY = "evp_pulldata_log";
    /**
     * Detail entity; createDetailLog links each row to a header through logid and batchcode.
     */
    private static final String ENTITY_DETAIL = "evp_pulldata_logdetail";

    /**
     * 创建任务日志
     *
     * @param opName
     * @param context
     * @param taskInfo
     * @param bookInfo
     * @param periodNumber
     * @param periodName
     * @param pstartdate
     * @param penddate
     * @return
     */
    public static DynamicObject createTaskLog(String opName, RequestContext context, TaskInfo taskInfo, AccountBookInfo bookInfo,
                                              String periodNumber, String periodName, Date pstartdate, Date penddate) {
        // The caller reads the id of the returned object to tie extraction work to this row; null
        // comes back when the insert fails.
        DynamicObject logEntity = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        logEntity.set("username", context.getUserName());
        logEntity.set("opname", opName);
        logEntity.set("opdesc", opName);// 暂时用操作名称代替
        // opdate is the scheduler's dispatch time for the task, while starttime below is when this
        // row is built, so the two can differ.
        logEntity.set("opdate", taskInfo.getDispachTime());

        logEntity.set("orgnumber", bookInfo.getOrgNumber());
        logEntity.set("orgname", bookInfo.getOrgName());
        logEntity.set("periodnumber", periodNumber);
        logEntity.set("periodname", periodName);
        logEntity.set("booktype", bookInfo.getBookTypeName());
        logEntity.set("pstartdate", pstartdate);
        logEntity.set("penddate", penddate);
        logEntity.set("starttime", new Date());
        // batchcode holds the scheduler task id, so every header row written during one task run
        // shares it.
        logEntity.set("batchcode", taskInfo.getId());
        logEntity.set("execstatus", "2");

        return commitWithTx(() -> {
            LogORM.create().insert(Collections.singletonList(logEntity));

            return logEntity;
        });
    }

    /**
     * 任务执行成功
     *
     * @param logEntity
     * @param pullDataCnt
     */
    public static void successFinishTask(DynamicObject logEntity, int pullDataCnt) {
        // A null entity is what createTaskLog returns when its insert failed, so there is nothing
        // to update.
        if (logEntity == null) {
            return;
        }
        logEntity.set("execstatus", "3");
        logEntity.set("endtime", new Date());
        // pulldatacnt is written only here; the fail path leaves it unset.
        logEntity.set("pulldatacnt", pullDataCnt);

        commitWithTx(() -> {
            LogORM.create().update(Collections.singletonList(logEntity));

            return logEntity;
        });
    }

    /**
     * 任务执行失败
     *
     * @param logEntity
     * @param errorMsg
     */
    public static void failFinishTask(DynamicObject logEntity, String errorMsg) {
        if (logEntity == null) {
            return;
        }
        logEntity.set("execstatus", "4");
        logEntity.set("endtime", new Date());
        // Keeps at most the first 1000 characters, e.g. a 1500-character stack trace is cut to
        // characters 0 to 999; errorMsg must not be null, since length() is called on it.
        logEntity.set("errormsg", errorMsg.length() > 1000 ? errorMsg.substring(0, 1000) : errorMsg);

        commitWithTx(() -> {
            LogORM.create().update(Collections.singletonList(logEntity));

            return logEntity;
        });
    }

    /**
     * 创建明细日志
     *
     * @param batchNo
     * @param logId
     * @param taskSeq
     * @param billType
     * @return
     */
    public static DynamicObject createDetailLog(String batchNo, long logId, int taskSeq, String billType) {
        DynamicObject logEntity = BusinessDataServiceHelper.newDynamicObject(ENTITY_DETAIL);
        // logid is the id of the header row, which the caller takes from the object createTaskLog
        // returned.
        logEntity.set("logid", logId);
        logEntity.set("batchcode", batchNo);
        logEntity.set("taskseq", taskSeq);
        logEntity.set("billtype", billType);
        logEntity.set("starttime", new Date());
        logEntity.set("execstatus", "2");

        return commitWithTx(() -> {
            LogORM.create().insert(Collections.singletonList(logEntity));

            return logEntity;
        });
    }

    /**
     * 明细任务执行成功
     *
     * @param detailLog
     * @param pullDataCnt
     * @param evpBillTypes
     */
    public static void successFinishDetail(DynamicObject detailLog, int pullDataCnt, Set<String> evpBillTypes) {
        if (detailLog == null) {
            return;
        }
        detailLog.set("execstatus", "3");
        detailLog.set("endtime", new Date());
        detailLog.set("pulldatacnt", pullDataCnt);
        // Only a non-empty set writes billtypename: the names are joined with commas in the set's
        // iteration order and cut to 80 characters, e.g. {A, B} gives "A,B".
        if (!CollectionUtils.isEmpty(evpBillTypes)) {
            String types = String.join(",", evpBillTypes);
            String billtypename = types.length() > 80 ? types.substring(0, 80) : types;
            detailLog.set("billtypename", billtypename);
        }

        commitWithTx(() -> {
            LogORM.create().update(Collections.singletonList(detailLog));

            return detailLog;
        });
    }

    /**
     * 明细任务执行失败
     *
     * @param detailLog
     * @param evpBillTypes
     * @param errorMsg
     */
    public static void failFinishDetail(DynamicObject detailLog, Set<String> evpBillTypes, String errorMsg) {
        if (detailLog == null) {
            return;
        }
        // Unlike failFinishTask, this also records the bill type names, using the same comma join
        // and 80-character cut as successFinishDetail.
        detailLog.set("execstatus", "4");
        if (!CollectionUtils.isEmpty(evpBillTypes)) {
            String types = String.join(",", evpBillTypes);
            String billtypename = types.length() > 80 ? types.substring(0, 80) : types;
            detailLog.set("billtypename", billtypename);
        }
        detailLog.set("endtime", new Date());
        detailLog.set("errormsg", errorMsg.length() > 1000 ? errorMsg.substring(0, 1000) : errorMsg);

        commitWithTx(() -> {
            LogORM.create().update(Collections.singletonList(detailLog));

            return detailLog;
        });
    }

    /**
     * 用新的事务去提交日志，防止本事务失败导致日志不能保存下来
     *
     * @param run
     * @return
     */
    private static DynamicObject commitWithTx(Supplier<DynamicObject> run) {
        // The try-with-resources closes the handle on every path, including both returns below.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                return run.get();
            } catch (Exception ex) {
                // The new transaction is marked for rollback so a partly done write is not kept;
                // the exception is swallowed and null is returned, so a logging failure never
                // reaches the extraction code.
                txHandle.markRollback();
                logger.error("日志记录失败", ex);
                return null;
            }
        }
    }
}
