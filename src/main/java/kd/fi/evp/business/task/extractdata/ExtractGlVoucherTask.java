/*
 * Copies posted general-ledger vouchers for the account book's org, book type and current period
 * into evp_voucher records. It does this by overriding execute directly, without calling the id,
 * query or convert hooks. One SQL join returns a row per voucher entry, ordered by voucher id and
 * entry sequence. Consecutive rows with the same id become one voucher with several entries.
 * Vouchers are saved through flushData in batches of about 2000, each in its own transaction with
 * its own detail log. Vouchers that already have a non-deleted copy in t_evp_voucher are left out
 * of the query, so running it again does not duplicate them.
 */
package kd.fi.evp.business.task.extractdata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.evp.business.execlog.PullDataLogServiceHelper;
import kd.fi.evp.common.OriginSystemServiceHelper;
import kd.fi.evp.common.constant.enums.DataFromType;
import kd.fi.evp.common.entity.AccountBookInfo;
import kd.fi.evp.common.util.MapUtil;

/**
 * 抽取总账凭证数据
 */
public class ExtractGlVoucherTask extends AbstractExtractBillTask {

    public ExtractGlVoucherTask(AccountBookInfo acctBook) {
        super(acctBook);
    }

    @Override
    protected List<PullevpDataParam> queryBillIds() throws Exception {
        return null;
    }

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        SqlBuilder vchQuerySql = new SqlBuilder();
        // The entry columns are aliased with "entries." names because the rows below are read by
        // those exact aliases.
        vchQuerySql.append("select a.fid id,a.forgid org,a.fnumber billno,A.Fbookeddate bookeddate,A.floccurrency localcur,a.fdescription description")
                .append(",b.FENTRYDC \"entries.entrydc\",b.FLOCALDEBIT \"entries.debitlocal\",b.FLOCALCREDIT \"entries.creditlocal\",b.faccountid \"entries.account\"")
                .append(" from t_gl_voucher a inner join T_GL_VOUCHERENTRY b on a.fid = b.fid");
        // Keeps only posted vouchers whose status text is at or above "C", in the account book's
        // org and book type and in the task's current period.
        vchQuerySql.append(" WHERE A.forgid = ? AND A.fbooktypeid = ? AND A.FPERIODID = ? and A.fbillstatus >= ? and A.fispost = ?", new Object[]{acctBook.getOrgId(), acctBook.getBookTypeId(), period.getLong("id"), "C", "1"});
        // Ordering by voucher id then entry sequence is required. Grouping below only compares
        // each row with the previous one, so unordered rows would split one voucher into several
        // records.
        vchQuerySql.append(" and not exists (select 1 from t_evp_voucher c where c.fisdelete = '0' and c.fxhvoucherid = a.fid)")
                .append(" order by a.fid, b.fseq");
        // The query runs against the fi route. The DataSet is closed in the finally block whatever
        // happens.
        DataSet originVchDataSet = DB.queryDataSet("ExtractBKERTask.queryVch1", DBRoute.of("fi"), vchQuerySql);
        try {
            // 获取当前账套科目信息
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id,number,name,fullname", new QFilter[]{new QFilter("accounttable", "=", this.acctBook.getAcctTableId())});
            // Accounts are loaded only for the book's account table. An entry whose account is not
            // in that table gets no account names.
            Map<Long, DynamicObject> acctNameMap = MapUtil.newHashMap(accounts.size());
            for (DynamicObject account : accounts) {
                acctNameMap.put(account.getLong("id"), account);
            }

            List<DynamicObject> saveList = new ArrayList<>(2000);
            // Zero means no voucher has been seen yet, so the first row with a non-zero id always
            // starts a voucher.
            long preVchID = 0;
            DynamicObject evpVch = null;
            // Numbers each saved batch in the detail log, starting at 1 and going up after every
            // in-loop flush.
            int seqIndex = 1;
            for (Row row : originVchDataSet) {
                Long curVchId = row.getLong("id");
                // A change of id marks the first entry row of the next voucher.
                if (preVchID != curVchId.longValue()) {
                    // 新凭证
                    preVchID = curVchId;
                    // 单个批次保存2000条，在开始新凭证前保存，保证凭证分录完整
                    if (saveList.size() >= 2000) {
                        // The flush happens before the new voucher is created, so a batch never
                        // splits a voucher's entries. The 2001st voucher triggers a save of the
                        // first 2000 as batch 1, then starts batch 2. The threshold counts
                        // vouchers, not entries.
                        flushData(seqIndex, saveList);
                        seqIndex++;
                    }
                    // 构造凭证
                    evpVch = BusinessDataServiceHelper.newDynamicObject("evp_voucher");
                    // The voucher is added to the list before it is filled. Later rows with the
                    // same id fill the same object through evpVch.
                    saveList.add(evpVch);
                    // 基础信息赋值
                    evpVch.set("org_id", row.getLong("org"));
                    evpVch.set("booktype_id", this.acctBook.getBookTypeId());
                    evpVch.set("period_id", this.period.getLong("id"));
                    evpVch.set("billid", row.getString("id"));
                    evpVch.set("voucherno", row.getString("billno"));
                    evpVch.set("billno", row.getString("billno"));
                    evpVch.set("bookdate", row.getDate("bookeddate"));
                    // xhvoucherid holds the source voucher id, which is the column the not-exists
                    // filter checks on later runs.
                    evpVch.set("xhvoucherid", row.getLong("id"));
                    evpVch.set("currency_id", row.getLong("localcur"));
                    evpVch.set("vdescription", row.getString("description"));
                    evpVch.set("originsys_id", OriginSystemServiceHelper.getDefaultSystemId());
                    evpVch.set("ishandle", DataFromType.SYS_PULL.getValue());
                    evpVch.set("batchcode", this.batchNo);

                    // 分录赋值
                    DynamicObjectCollection entryentity = evpVch.getDynamicObjectCollection("entryentity");
                    DynamicObject entryRow = entryentity.addNew();
                    String amtDC = row.getString("entries.entrydc");
                    // Only "1" is treated as debit and takes the local debit amount. Any other
                    // value, including null, is stored as credit with the local credit amount.
                    if ("1".equals(amtDC)) {
                        // 借方
                        entryRow.set("amountdc", "1");
                        entryRow.set("bookedamount", row.getBigDecimal("entries.debitlocal"));
                    } else {
                        // 贷方
                        entryRow.set("amountdc", "0");
                        entryRow.set("bookedamount", row.getBigDecimal("entries.creditlocal"));
                    }
                    Long acctId = row.getLong("entries.account");
                    DynamicObject acct = acctNameMap.get(acctId);
                    if (acct != null) {
                        String fullname = acct.getString("fullname");
                        // The general-ledger account name is the text before the first underscore.
                        // For example, "A_B" gives "A", and a full name with no underscore is used
                        // whole.
                        String[] names = fullname.split("_"); // 分割会计科目全名，第一段为总账科目名称
                        entryRow.set("glaccountname", names[0]);
                        entryRow.set("detailaccountname", acct.getString("name"));
                    }
                } else {
                    // 已拼装的凭证继续添加其分录
                    if (evpVch == null) {
                        // 容错
                        logger.error("出现未知异常，导致实体对象未赋值， curVchId={}, preVchId={}", curVchId, preVchID);
                        // Reached only when the first row's id is 0, equal to the starting
                        // preVchID. The method then returns without saving anything still in
                        // saveList.
                        return;
                    }
                    DynamicObjectCollection entryentity = evpVch.getDynamicObjectCollection("entryentity");
                    // Uses the same entry mapping as the first-row branch above, so any change to
                    // that mapping must be made in both branches.
                    DynamicObject entryRow = entryentity.addNew();

                    String amtDC = row.getString("entries.entrydc");
                    if ("1".equals(amtDC)) {
                        // 借方
                        entryRow.set("amountdc", "1");
                        entryRow.set("bookedamount", row.getBigDecimal("entries.debitlocal"));
                    } else {
                        // 贷方
                        entryRow.set("amountdc", "0");
                        entryRow.set("bookedamount", row.getBigDecimal("entries.creditlocal"));
                    }
                    Long acctId = row.getLong("entries.account");
                    DynamicObject acct = acctNameMap.get(acctId);
                    if (acct != null) {
                        String fullname = acct.getString("fullname");
                        String[] names = fullname.split("_");
                        entryRow.set("glaccountname", names[0]);
                        entryRow.set("detailaccountname", acct.getString("name"));
                    }
                }
            }
            // Saves the final partial batch, which keeps the current seqIndex.
            if (saveList.size() > 0) {
                flushData(seqIndex, saveList);
            }
        } finally {
            originVchDataSet.close();
        }
    }

    @Override
    protected Map<String, Map<Long, List<JSONObject>>> executeQuery(PullevpDataParam queryParam, PullDataInterfaceConfig pluginCfg) throws Exception {
        return null;
    }

    @Override
    protected DynamicObject convertData(Map<String, Object> param) {
        return null;
    }

    /**
     * Each batch saves in a new transaction, so a failing batch is rolled back without affecting
     * batches already saved. A failed save result or an exception increments the error count and
     * records the failure in the batch's detail log. A successful save adds its saved key count to
     * pullDataCnt.
     */
    private void flushData(int seqIndex, List<DynamicObject> saveList) {
        // 设置独立事务
        try (TXHandle h = TX.requiresNew()) {
            HashSet<String> evpBillTypes = new HashSet<>(Collections.singletonList("evp_voucher"));
            DynamicObject detailLog = null;
            try {
                // 创建当前批次日志记录
                detailLog = PullDataLogServiceHelper.createDetailLog(batchNo, logId, seqIndex, "gl_voucher");
                DynamicObject[] dataEntities = saveList.toArray(new DynamicObject[0]);
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                //标记为系统拾取
                option.setVariableValue("ishandle", DataFromType.SYS_PULL.getValue());
                OperationResult opResult = SaveServiceHelper.saveOperate("evp_voucher", dataEntities, option);
                if (!opResult.isSuccess()) {
                    logger.error("当前批次凭证数据同步存在失败, {}", opResult.getMessage());
                    this.incrError();
                    PullDataLogServiceHelper.failFinishDetail(detailLog, evpBillTypes, opResult.getMessage());
                } else {
                    // The total counts the primary keys the save reports as successful, not the
                    // size of the list passed in.
                    this.pullDataCnt += opResult.getSuccessPkIds().size();
                    PullDataLogServiceHelper.successFinishDetail(detailLog, opResult.getSuccessPkIds().size(), evpBillTypes);
                }
            } catch (Exception e) {
                logger.error("当前批次凭证数据同步失败", e);
                this.incrError();
                h.markRollback();
                PullDataLogServiceHelper.failFinishDetail(detailLog, evpBillTypes, ExceptionUtils.getExceptionStackTraceMessage(e));
            } finally {
                // The list is cleared even after a failure, so the caller can reuse it for the
                // next batch. Vouchers in a failed batch are not retried in this run.
                saveList.clear();
            }

        }
    }
}
