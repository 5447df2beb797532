/*
 * Pulls electronic statement records for the account book's org and date range through a
 * configured plugin. queryBillIds fetches the matching ids and splits them into parameter batches
 * no larger than the configured data size. For each batch, beforeExecuteQuery drops ids whose
 * existing evp_bkrs record is archived, and deletes the other existing records and their
 * attachments so they can be pulled again. executeQuery then fetches JSON for the ids still in the
 * batch. beforeExecuteQuery edits the batch's id set in place, so it must run before executeQuery
 * for the same batch.
 */
package kd.fi.evp.business.task.extractdata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.evp.business.invoke.InvokeBizQueryService;
import kd.fi.evp.common.OriginSystemServiceHelper;
import kd.fi.evp.common.entity.AccountBookInfo;

/**
 * 抽取对账单数据
 *
 */
public class ExtractBKRSTask extends AbstractExtractBillTask {
    /**
     * Used both to look up the plugin configuration and as the bill type on every batch, so
     * executeQuery's result is keyed by it.
     */
    private static final String BIZ_BILL_TYPE = "bei_elecstatement";

    public ExtractBKRSTask(AccountBookInfo acctBook) {
        super(acctBook);
    }

    @Override
    protected List<PullevpDataParam> queryBillIds() throws Exception {
        // The configuration supplies the plugin path used for both the id pull and the JSON pull,
        // and the maximum number of ids per batch.
        PullDataInterfaceConfig pluginCfg = getServicePathByBillType(BIZ_BILL_TYPE);
        logger.info("pullEvpIdList, params = [{}, {}, {}]", acctBook.getOrgId(), beginDate, endDate);
        List<Long> ids = InvokeBizQueryService.pullEvpIdList(acctBook.getOrgId(), beginDate, endDate, pluginCfg.getPluginPath());
        // With no ids there is nothing to pull, and no batch is produced.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        logger.info("抽取的对账单ID个数 {}", ids.size());
        int queryLimit = pluginCfg.getDataSize();
        // If all ids fit in one batch, a single parameter is returned and the paging below is
        // skipped.
        if (ids.size() <= queryLimit) {
            PullevpDataParam qParam = new PullevpDataParam();
            // Copying into a set drops duplicate ids, so a batch can hold fewer ids than its share
            // of the list.
            qParam.setBillIds(new HashSet<>(ids));
            qParam.setBillType(BIZ_BILL_TYPE);
            return Collections.singletonList(qParam);
        }
        // 进行分页查询
        int batchSize = (int) Math.ceil(ids.size() * 1.0 / queryLimit);
        List<PullevpDataParam> queryParamList = new ArrayList<>(batchSize);
        // Fills every batch except the last to exactly queryLimit. For example, 2500 ids with a
        // limit of 1000 give batchSize 3, so the loop builds [0,1000) and [1000,2000), and the
        // tail [2000,2500) is built below. With 2000 ids the loop builds only [0,1000).
        for (int i = 0; i < batchSize - 1; i++) {
            List<Long> batchIds = ids.subList(i * queryLimit, (i + 1) * queryLimit);
            PullevpDataParam qParam = new PullevpDataParam();
            qParam.setBillIds(new HashSet<>(batchIds));
            qParam.setBillType(BIZ_BILL_TYPE);
            queryParamList.add(qParam);
        }

        // The last batch takes whatever remains, which is between 1 and queryLimit ids, so
        // ids.size() is never passed as an out-of-range end index.
        List<Long> batchIds = ids.subList((batchSize - 1) * queryLimit, ids.size());
        PullevpDataParam qParam = new PullevpDataParam();
        qParam.setBillIds(new HashSet<>(batchIds));
        qParam.setBillType(BIZ_BILL_TYPE);
        queryParamList.add(qParam);
        return queryParamList;
    }


    @Override
    protected void beforeExecuteQuery(int taskSeq, PullevpDataParam queryParam) {
        super.beforeExecuteQuery(taskSeq, queryParam);
        // 对账单的单据状态不影响
        Set<String> billIds = queryParam.getBillIds().stream().map(Object::toString).collect(Collectors.toSet());
        // Finds records already extracted for these bill ids from the default origin system. The
        // ids are converted to strings for this filter.
        DataSet existIdDataSet = QueryServiceHelper.queryDataSet("evp.ExtractBKRSTask", "evp_bkrs", "id,billid,isarchive",
            new QFilter[]{new QFilter("billid", "in", billIds), new QFilter("originsys", "=", OriginSystemServiceHelper.getDefaultSystemId())},
            null);
        Set<String> duplicateIds = new HashSet<>();
        Set<Long> pkIds = new HashSet<>();
        try {
            for (Row row : existIdDataSet) {
                Long billid = row.getLong("billid");
                Boolean isarchive = row.getBoolean("isarchive");
                // 已归档的数据不删除，且不重复抽取
                if (isarchive) {
                    // Removing the id from the batch's own set keeps executeQuery from pulling an
                    // archived statement again.
                    queryParam.getBillIds().remove(billid);
                    continue;
                }
                // Non-archived duplicates are collected twice: by bill id to delete the records,
                // and by primary key to delete their attachments.
                duplicateIds.add(billid.toString());
                pkIds.add(row.getLong("id"));
            }
        } finally {
            // The DataSet is closed in finally so that a failure while reading rows does not leave
            // it open.
            existIdDataSet.close();
        }

        // If nothing needs replacing, no delete is issued.
        if (duplicateIds.isEmpty()) return;

        // Removing the old records lets the pull that follows insert fresh copies instead of
        // duplicates.
        DeleteServiceHelper.delete("evp_bkrs", new QFilter[]{new QFilter("billid", "in", duplicateIds)});

        // The attachment delete runs in its own new transaction. On failure it logs the error,
        // marks a rollback and rethrows, so the caller sees the exception.
        try (TXHandle txHandle = TX.requiresNew("ExtractBKRSTask.beforeExecuteQuery")) {
            try {
                // 删除掉绑定的附件
                QFilter attachmentFilter = new QFilter("fbilltype", "=", "evp_bkrs");
                // Attachments are linked through finterid as a string, so the record primary keys
                // are converted before matching.
                attachmentFilter.and(new QFilter("finterid", "in", pkIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
                DeleteServiceHelper.delete("bos_attachment", new QFilter[]{attachmentFilter});
            } catch (Exception ex) {
                logger.error(ex);
                txHandle.markRollback();
                throw ex;
            }
        }
    }


    @Override
    protected Map<String, Map<Long, List<JSONObject>>> executeQuery(PullevpDataParam queryParam, PullDataInterfaceConfig pluginCfg) throws Exception {
        // Fetches JSON only for the ids left in the batch after beforeExecuteQuery removed the
        // archived ones.
        Map<Long, List<JSONObject>> jsonList = InvokeBizQueryService.pullEvpJsonList(queryParam, pluginCfg.getPluginPath());
        // The map has one key, the batch's bill type, which callers use to tell which bill type
        // the rows belong to.
        return Collections.singletonMap(queryParam.getBillType(), jsonList);
    }
}
