/*
 * Pulls the upstream business bills linked to one book's vouchers for one period into evp bill
 * entities, then marks those vouchers as pulled. execute can first run a general-ledger voucher
 * extraction under its own task log, then calls queryBillIds. queryBillIds reads unpulled
 * evp_voucher rows, splits them into default-system and other-system groups, resolves their linked
 * upstream bills through EvpDapUtil, and packs each batch of at most 2000 vouchers into a
 * VchPullevpDataParam. Each batch then runs through _executeQuery in its own new transaction:
 * executeQuery calls each bill type's query plugin and merges invoice data, the rows become
 * DynamicObjects (convertData builds one from a JSON row), they are saved per entity, and
 * afterSaveData flags the vouchers whose bills saved. The bill type to bill id to voucher map
 * built in buildBatchVchParam is what lets convertData stamp each new bill with its voucher.
 */
package kd.fi.evp.business.task.extractdata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.evp.business.execlog.PullDataLogServiceHelper;
import kd.fi.evp.business.invoke.InvokeBizQueryService;
import kd.fi.evp.common.OriginSystemServiceHelper;
import kd.fi.evp.common.constant.enums.DataFromType;
import kd.fi.evp.common.entity.AccountBookInfo;
import kd.fi.evp.common.util.EvpDapUtil;
import kd.fi.evp.common.util.MapUtil;

/**
 * 根据凭证抽取关联的上游单据
 */
public class ExtractUpBillByVchTask extends AbstractExtractBillTask {
    // 批次取值
    private static final int BATCH_LIMIT = 2000;

    public ExtractUpBillByVchTask(AccountBookInfo acctBook) {
        super(acctBook);
    }

    /**
     * 执行任务
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws Exception {
        // When vchPullType is "A", vouchers are first extracted by ExtractGlVoucherTask, so the
        // voucher table is filled before queryBillIds reads it below; an exception there stops the
        // whole task, not just this step.
        if ("A".equals(vchPullType)) {
            // Declared outside the try so the catch can close the same log as failed; if
            // createTaskLog itself throws, the log passed to failFinishTask is still null.
            DynamicObject vchLogEntity = null;
            try {
                TaskInfo taskInfo = JobClient.queryTask(batchNo);
                String opName = ResManager.loadKDString("抽取总账凭证", "PullDataOpName_1", "fi-evp-business");
                vchLogEntity = PullDataLogServiceHelper.createTaskLog(opName, context, taskInfo, acctBook,
                        period.getString("number"), period.getString("name"), beginDate, endDate);

                long t1 = System.currentTimeMillis();
                logger.info("开始抽取星瀚凭证数据, t1 = {}", t1);
                // prepareByPeriod hands on this task's period, batch number and pull type, and log
                // ties the sub-task to the log row just created.
                AbstractExtractBillTask vchTask = new ExtractGlVoucherTask(acctBook).prepareByPeriod(params, period,
                        batchNo, vchPullType).log(vchLogEntity.getLong("id"));
                vchTask.execute(context, params);
                long t2 = System.currentTimeMillis();
                logger.info("完成抽取星瀚凭证数据, cost = {}", t2 - t1);
                //更新抽取日志
                if (vchTask.getErrorTaskCnt() > 0) {
                    // The sub-task counts its errors rather than throwing, so a non-zero count
                    // marks the log failed while execution still goes on to the bill pull.
                    PullDataLogServiceHelper.failFinishTask(vchLogEntity, "has exception");
                } else {
                    // The count recorded is the voucher sub-task's, not this task's.
                    PullDataLogServiceHelper.successFinishTask(vchLogEntity, vchTask.getPullDataCnt());
                }
            } catch (Exception ex) {
                // The error is counted and the log closed before rethrowing, so the caller sees
                // the exception and no bills are pulled.
                errorTaskCnt++;
                PullDataLogServiceHelper.failFinishTask(vchLogEntity, ExceptionUtils.getExceptionStackTraceMessage(ex));
                throw ex;
            }
        }
        // 开始执行单据抽取
        List<PullevpDataParam> batchQueryParams = queryBillIds();
        // taskSeq starts at 1 and numbers batches in the order queryBillIds returned them; it is
        // passed to the before, after and fail hooks.
        int taskSeq = 1;
        for (PullevpDataParam queryParam : batchQueryParams) {
            _executeQuery(taskSeq, queryParam);
            taskSeq++;
        }
    }

    /**
     * 查询单据ID
     *
     * @return 补充业务单据参数
     * @throws Exception 异常
     */
    @Override
    protected List<PullevpDataParam> queryBillIds() throws Exception {
        // Only vouchers of this book's org and period that are not deleted and still have
        // haspullbill '0' are candidates; afterSaveData sets the flag to '1', so a rerun skips
        // vouchers already done.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", acctBook.getOrgId()));
        filters.add(new QFilter("period", "=", period.getLong("id")));
        filters.add(new QFilter("isdelete", "=", Boolean.FALSE));
        filters.add(new QFilter("haspullbill", "=", "0"));
        DataSet dataSet = QueryServiceHelper.queryDataSet("ExtractBKERTask", "evp_voucher",
                "id,billid,xhvoucherid,originsys", filters.toArray(new QFilter[0]), "id");
        // defSysIds holds xhvoucherid values of default-system rows, otherSysIds holds billid
        // strings of other-system rows, and xhVchIdMap maps each xhvoucherid to itself for the
        // default system or to the row's billid otherwise.
        Set<Long> defSysIds = new HashSet<>(2000);
        Set<Object> otherSysIds = new HashSet<>(2000);
        Map<Long, Object> xhVchIdMap = new HashMap<>(2000);
        //外部系统中尚未关联星瀚凭证的凭证，先收集再批量查询
        Set<Object> extVchids = new HashSet<>(16);
        try {
            for (Row row : dataSet) {
                Long sysId = row.getLong("originsys");
                Long xhvoucherid = row.getLong("xhvoucherid");
                // A default-system row uses its own xhvoucherid as the key for looking up upstream
                // bills.
                if (OriginSystemServiceHelper.getDefaultSystemId() == sysId.longValue()) {  //默认系统
                    if (0 == xhvoucherid) { //未关联星瀚凭证则跳过
                        continue;
                    }
                    defSysIds.add(xhvoucherid);
                    xhVchIdMap.put(xhvoucherid, xhvoucherid);
                } else {
                    // Other-system rows are added by billid whether or not their link is known;
                    // only the unlinked ones are resolved in bulk below.
                    otherSysIds.add(row.getString("billid"));
                    if (0 != xhvoucherid) {  //已存有关联关系
                        xhVchIdMap.put(xhvoucherid, row.getString("billid"));
                    } else {
                        extVchids.add(row.getString("billid"));
                    }
                }
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            dataSet.close();
        }
        logger.info("extVchids : {}", extVchids);
        if (extVchids.size() > 0) {
            // One bulk call fills the missing links for all collected external bill ids instead of
            // one query per row.
            xhVchIdMap.putAll(EvpDapUtil.getXhVchIdMap(extVchids));
        }
        logger.info("xhVchIdMap : {}", xhVchIdMap);
        List<PullevpDataParam> vchQueryParamList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(defSysIds)) {
            // Up to 2000 ids go as one batch; with 4500 ids, batchSize is ceil(4500/2000) = 3, the
            // loop covers 0-1999 and 2000-3999, and the tail step takes 4000-4499.
            if (defSysIds.size() <= BATCH_LIMIT) { //单个批次处理
                Map<String, Map<Long, Object>> linkUpBills = EvpDapUtil.getLinkUpBills(defSysIds);
                VchPullevpDataParam vchParam = buildBatchVchParam(defSysIds, linkUpBills);
                if (vchParam != null) {
                    // The voucher ids here are the whole default-system set; executeQuery copies
                    // them onto every bill query of the batch.
                    vchParam.setVoucherIds(defSysIds);
                    vchParam.setXhVchIdMap(xhVchIdMap);
                    vchQueryParamList.add(vchParam);
                }
            } else {
                List<Long> ids = new ArrayList<>(defSysIds);
                int batchSize = (int) Math.ceil(ids.size() * 1.0 / BATCH_LIMIT);
                for (int i = 0; i < batchSize - 1; i++) {
                    List<Long> batchIds = ids.subList(i * BATCH_LIMIT, (i + 1) * BATCH_LIMIT);
                    try {
                        Map<String, Map<Long, Object>> linkUpBills = EvpDapUtil.getLinkUpBills(batchIds);
                        VchPullevpDataParam vchParam = buildBatchVchParam(batchIds, linkUpBills);
                        if (vchParam != null) {
                            vchParam.setVoucherIds(new HashSet<>(batchIds));
                            vchParam.setXhVchIdMap(xhVchIdMap);
                            vchQueryParamList.add(vchParam);
                        }
                    } catch (Exception e) {
                        // A failing batch is only logged, so later batches still run and its
                        // vouchers keep haspullbill '0' for a later run.
                        logger.warn("当前批次凭证上下游单据失败", e);
                    }
                }
                //余下数据处理
                List<Long> batchIds = ids.subList((batchSize - 1) * BATCH_LIMIT, ids.size());
                try {
                    Map<String, Map<Long, Object>> linkUpBills = EvpDapUtil.getLinkUpBills(batchIds);
                    VchPullevpDataParam vchParam = buildBatchVchParam(batchIds, linkUpBills);
                    if (vchParam != null) {
                        vchParam.setVoucherIds(new HashSet<>(batchIds));
                        vchParam.setXhVchIdMap(xhVchIdMap);
                        vchQueryParamList.add(vchParam);
                    }
                } catch (Exception e) {
                    logger.warn("当前批次凭证上下游单据失败", e);
                }
            }
        }
        if (!CollectionUtils.isEmpty(otherSysIds)) {
            if (otherSysIds.size() <= BATCH_LIMIT) {//单个批次处理
                // External vouchers are resolved by billid through getExtLinkUpBills rather than
                // getLinkUpBills.
                Map<String, Map<Long, Object>> extLinkUpBills = EvpDapUtil.getExtLinkUpBills(otherSysIds);
                VchPullevpDataParam vchParam = buildBatchVchParam(otherSysIds, extLinkUpBills);
                if (vchParam != null) {
                    // In the single-batch case the voucher ids are every key of xhVchIdMap rather
                    // than a per-batch subset.
                    vchParam.setVoucherIds(new HashSet<>(xhVchIdMap.keySet()));
                    vchParam.setXhVchIdMap(xhVchIdMap);
                    vchQueryParamList.add(vchParam);
                }
            } else {
                List<Object> ids = new ArrayList<>(otherSysIds);
                int batchSize = (int) Math.ceil(ids.size() * 1.0 / BATCH_LIMIT);
                for (int i = 0; i < batchSize - 1; i++) {
                    List<Object> batchIds = ids.subList(i * BATCH_LIMIT, (i + 1) * BATCH_LIMIT);
                    try {
                        Map<String, Map<Long, Object>> linkUpBills = EvpDapUtil.getExtLinkUpBills(batchIds);
                        VchPullevpDataParam vchParam = buildBatchVchParam(batchIds, linkUpBills);
                        if (vchParam != null) {
                            // getXhVchIds maps this batch's billids back to their linked voucher
                            // ids, so each batch carries only its own.
                            vchParam.setVoucherIds(getXhVchIds(batchIds, xhVchIdMap));
                            vchParam.setXhVchIdMap(xhVchIdMap);
                            vchQueryParamList.add(vchParam);
                        }
                    } catch (Exception e) {
                        logger.warn("当前批次凭证上下游单据失败", e);
                    }
                }
                //余下数据处理
                List<Object> batchIds = ids.subList((batchSize - 1) * BATCH_LIMIT, ids.size());
                try {
                    Map<String, Map<Long, Object>> linkUpBills = EvpDapUtil.getExtLinkUpBills(batchIds);
                    VchPullevpDataParam vchParam = buildBatchVchParam(batchIds, linkUpBills);
                    if (vchParam != null) {
                        vchParam.setVoucherIds(getXhVchIds(batchIds, xhVchIdMap));
                        vchParam.setXhVchIdMap(xhVchIdMap);
                        vchQueryParamList.add(vchParam);
                    }
                } catch (Exception e) {
                    logger.warn("当前批次凭证上下游单据失败", e);
                }
            }
        }
        return vchQueryParamList;
    }


    @Override
    protected Map<String, Map<Long, List<JSONObject>>> executeQuery(PullevpDataParam queryParam,
                                                                    PullDataInterfaceConfig pluginCfg) throws Exception {
        // The cast holds because queryBillIds only builds VchPullevpDataParam; each batch holds
        // one sub-param per upstream bill type.
        VchPullevpDataParam vchQueryParam = (VchPullevpDataParam) queryParam;
        List<PullevpDataParam> paramList = vchQueryParam.getParamList();
        Map<String, Map<Long, List<JSONObject>>> resultMap = MapUtil.newHashMap();
        for (PullevpDataParam pullevpDataParam : paramList) {
            // Every sub-param gets the batch's voucher ids and the book's org before its plugin
            // call.
            pullevpDataParam.setVoucherIds(queryParam.getVoucherIds());
            logger.info("begin extract bill by vch, param = {}", pullevpDataParam);
            // A new map for each bill type becomes that type's entry in resultMap.
            Map<Long, List<JSONObject>> totalDatas = MapUtil.newHashMap(BATCH_LIMIT * paramList.size());
            pullevpDataParam.setAccorgid(acctBook.getOrgId());
            // 取各单据查询插件配置
            PullDataInterfaceConfig billQueryPlugin = this.getServicePathByBillType(pullevpDataParam.getBillType());
            // Bill types without a query plugin are skipped, as are types whose query returns
            // nothing, so resultMap only has entries for types that returned data.
            if (billQueryPlugin == null) {
                continue;
            }
            Map<Long, List<JSONObject>> billDatas = InvokeBizQueryService.pullEvpJsonList(pullevpDataParam, billQueryPlugin.getPluginPath());
            if (MapUtil.isEmpty(billDatas)) {
                logger.info(pullevpDataParam.getBillType() + " 根据单据查询到的票据数据集为空");
                continue;
            }

            Collection<List<JSONObject>> values = billDatas.values();
            if (!values.isEmpty()) {
                // Only the first row of the first bill is inspected: its tickettype decides, for
                // the whole bill type, whether invoice data is merged.
                List<JSONObject> firstEntryVal = values.iterator().next();
                if (firstEntryVal != null && firstEntryVal.size() > 0) {
                    JSONObject firstVal = firstEntryVal.get(0);
                    String tickettype = firstVal.getString("tickettype");
                    if (!"bker_receiver".equals(tickettype)) { //收款单跳过票据信息补充
                        // Invoice data comes back keyed by seqno; each row with a matching seqno
                        // gets those fields copied in, overwriting same-named keys, and rows
                        // without a match stay as they are.
                        Map<String, JSONObject> invoiceDatas = InvokeBizQueryService.getSeqNoAndJson(billDatas);
                        if (!invoiceDatas.isEmpty()) {
                            for (Map.Entry<Long, List<JSONObject>> billData : billDatas.entrySet()) {
                                for (JSONObject data : billData.getValue()) {
                                    String seqNo = data.getString("seqno");
                                    JSONObject invoiceData = invoiceDatas.get(seqNo);
                                    if (invoiceData == null) {
                                        continue;
                                    }
                                    data.putAll(invoiceData);
                                }
                            }
                        }
                    }
                }
            }
            totalDatas.putAll(billDatas);
            resultMap.put(pullevpDataParam.getBillType(), totalDatas);
        }
        return resultMap;
    }

    /**
     * @param param 参数
     * @return 动态对象
     */
    @Override
    protected DynamicObject convertData(Map<String, Object> param) {
        // param carries the target entity type, one JSON row, the batch param, and the source bill
        // type, id and number.
        DynamicObjectType mainEntityType = (DynamicObjectType) param.get("mainEntityType");
        JSONObject json = (JSONObject) param.get("json");
        VchPullevpDataParam vchPullevpDataParam = (VchPullevpDataParam) param.get("queryParam");
        String srcBillType = (String) param.get("billType");
        Long srcBillId = (Long) param.get("billId");
        String srcBillNo = (String) param.get("srcBillNo");
        // The voucher id comes from the bill type to bill id to voucher map stored by
        // buildBatchVchParam; for bill 1001 of type X mapped to voucher 55, the new object gets
        // voucherid 55.
        Map<Long, Object> srcBillLinkMap = vchPullevpDataParam.getBillLinkVchMap().get(srcBillType);
        Object vchId = srcBillLinkMap.get(srcBillId);
        DynamicObject dynObj = new DynamicObject(mainEntityType);

        // Only JSON keys that are properties of the target type and carry non-null values are
        // copied, so extra keys are ignored and nulls leave defaults in place.
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String fieldKey = entry.getKey();
            DynamicProperty property = mainEntityType.getProperty(fieldKey);
            if (property == null) {
                continue;
            }
            Object fieldVal = entry.getValue();
            // 跳过未提供值的字段
            if (fieldVal == null) {
                continue;
            }
            setVal(dynObj, fieldKey, fieldVal, property);
        }
        // 设置数据来源标志
        dynObj.set("originsys", OriginSystemServiceHelper.getDefaultSystemId());
        // These are set after the JSON copy, so they win over same-named keys in the row.
        dynObj.set("voucherid", vchId);
        // The bill number is set only when present, while type and id are always set.
        if (StringUtils.isNotBlank(srcBillNo)) {
            dynObj.set("directbillno", srcBillNo);
        }
        dynObj.set("directbilltype", srcBillType);
        dynObj.set("directbillid", srcBillId);
        return dynObj;
    }

    @Override
    protected void afterSaveData(int taskSeq, PullevpDataParam queryParam,
                                 Map<String, Map<Long, List<JSONObject>>> dataList, Set<String> evpBillTypes) {
        // vchIds are the string forms of the batch's ids, and failVchIds are the voucherid values
        // of objects whose save left id 0; a null failure set counts every voucher as done.
        VchPullevpDataParam vchPullevpDataParam = (VchPullevpDataParam) queryParam;
        List<String> vchIds = vchPullevpDataParam.getVchIds();
        Set<String> failVchIds = vchPullevpDataParam.getFailVchIds();
        logger.info("当前批次凭证-总数{},失败凭证数{}", vchIds.size(), failVchIds == null ? 0 : failVchIds.size());
        List<String> successIds = null;
        if (failVchIds != null) {
            // With vchIds [11, 12, 13] and failVchIds {12}, successIds is [11, 13].
            successIds = vchIds.stream().filter(id -> !failVchIds.contains(id)).collect(Collectors.toList());
        } else {
            successIds = vchIds;
        }
        if (successIds.size() > 0) {
            // Flags the succeeded vouchers of this org as pulled so the next queryBillIds skips
            // them; failed ones stay '0' and are tried again.
            SqlBuilder updateSql = new SqlBuilder();
            updateSql.append("update t_evp_voucher set fhaspullbill = '1' where ");
            updateSql.append("forgid = ?", acctBook.getOrgId());
            updateSql.appendIn("and fbillid", successIds.toArray());
            DB.execute(DBRoute.of("fi"), updateSql);
        }
        // The base hook runs after the flag update, inside the transaction opened by
        // _executeQuery.
        super.afterSaveData(taskSeq, queryParam, dataList, evpBillTypes);
    }

    /**
     * @param billType 单据类型
     * @return 获取单据服务路径
     */
    @Override
    protected PullDataInterfaceConfig getServicePathByBillType(String billType) {
        // The batch param's bill type is evp_voucher, so this non-null empty config lets
        // _executeQuery reach executeQuery; each sub-param's real bill type goes to the base
        // lookup.
        if ("evp_voucher".equals(billType)) {
            // 直接生成一个空对象，并不参与接口调用
            return new PullDataInterfaceConfig();
        } else {
            return super.getServicePathByBillType(billType);
        }
    }

    private void _executeQuery(int taskSeq, PullevpDataParam queryParam) {
        // Each batch runs in its own new transaction, so a rollback in one batch does not undo the
        // others.
        try (TXHandle h = TX.requiresNew()) {
            // Declared before the inner try so the catch can report which bill types had been
            // reached.
            Set<String> evpBillTypes = new HashSet<>(4);
            try {
                this.beforeExecuteQuery(taskSeq, queryParam);
                // 取各单据查询插件配置
                PullDataInterfaceConfig pluginCfg = this.getServicePathByBillType(queryParam.getBillType());
                if (pluginCfg != null) {
                    long t1 = System.currentTimeMillis();
                    logger.info("begin extract bill query at {}, param = {}", t1, queryParam.toString());
                    Map<String, Map<Long, List<JSONObject>>> dataList = this.executeQuery(queryParam, pluginCfg);
                    long t2 = System.currentTimeMillis();
                    logger.info("end extract bill query at {}, cost: {}, datasize = {}", t2, t2 - t1,
                            dataList == null ? 0 : dataList.size());
                    this.afterExecuteQuery(taskSeq, queryParam, dataList);
                    Map<String, List<DynamicObject>> billTypeMap = this.convert(queryParam, dataList);
                    //保存单据，收集保存失败的凭证及错误信息
                    Set<String> failVchPks = new HashSet<>();
                    List<String> errorInfos = new ArrayList<>(100);
                    for (Map.Entry<String, List<DynamicObject>> typeEntry : billTypeMap.entrySet()) {
                        evpBillTypes.add(typeEntry.getKey());
                        DynamicObject[] dataEntities = typeEntry.getValue().toArray(new DynamicObject[0]);
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        option.setVariableValue("ishandle", DataFromType.SYS_PULL.getValue());
                        OperationResult opResult = SaveServiceHelper.saveOperate(typeEntry.getKey(), dataEntities, option);
                        // Objects whose id is still 0 after a failed save were not stored, and
                        // their voucherid is recorded so afterSaveData leaves those vouchers
                        // unflagged.
                        if (!opResult.isSuccess()) {
                            for (DynamicObject dataEntity : dataEntities) {
                                long id = dataEntity.getLong("id");
                                if (id == 0L) {
                                    String voucherid = dataEntity.getString("voucherid"); //未保存成功的数据记录其凭证
                                    failVchPks.add(voucherid);
                                }
                            }
                            List<IOperateInfo> errorList = opResult.getAllErrorOrValidateInfo();
                            //按主键分组
                            Map<Object, List<IOperateInfo>> billErrorGroup = errorList.stream().collect(Collectors.groupingBy(IOperateInfo::getPkValue));
                            for (Map.Entry<Object, List<IOperateInfo>> billErrorList : billErrorGroup.entrySet()) {
                                List<IOperateInfo> bills = billErrorList.getValue();
                                if (bills == null || bills.size() == 0) {
                                    continue;
                                }
                                StringBuilder errorBuilder = new StringBuilder();
                                String billTitle = bills.get(0).getTitle();
                                errorBuilder.append("billId=").append(billTitle).append(":");
                                for (IOperateInfo opInfo : billErrorList.getValue()) {
                                    errorBuilder.append(opInfo.getMessage());
                                }
                                errorInfos.add(errorBuilder.toString());
                            }
                        }
                    }
                    //回写标识字段
                    VchPullevpDataParam vchPullevpDataParam = (VchPullevpDataParam) queryParam;
                    vchPullevpDataParam.setFailVchIds(failVchPks);
                    this.afterSaveData(taskSeq, queryParam, dataList, evpBillTypes);
                    // Save errors mark the batch failed, after afterSaveData has logged it, but the
                    // transaction is not rolled back. Saved bills stay, and their vouchers are still
                    // flagged.
                    if (errorInfos.size() > 0) {
                        logger.info("当前批次数据抽取数据保存存在失败,{}", String.join(";", errorInfos));
                        this.failExecuteQuery(taskSeq, evpBillTypes, String.join(";", errorInfos));
                    }
                } else {
                    logger.warn("抽取单据{}数据查询插件未配置", queryParam.getBillType());
                    // With no plugin config the base hook is still called, with null data and
                    // types.
                    this.afterSaveData(taskSeq, queryParam, null, null);
                }
            } catch (Exception e) {
                logger.info("当前批次数据抽取失败,param = {}", queryParam, e);
                // An exception rolls back this batch's saves and flag update, the failure is
                // reported, and execute's loop moves on to the next batch.
                h.markRollback();
                // 记录详信息
                this.failExecuteQuery(taskSeq, evpBillTypes, ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    /**
     * Returns the keys whose mapped value is in batchIds; with {55 -> "e1", 56 -> "e2"} and batch
     * ["e1"] it gives {55}. contains scans the list, so cost grows with map size times batch size.
     */
    private Set<Long> getXhVchIds(List<Object> batchIds, Map<Long, Object> xhVchIdMap) {
        Set<Long> returnSet = new HashSet<>(16);
        if (xhVchIdMap != null && xhVchIdMap.size() > 0) {
            for (Map.Entry<Long, Object> entry : xhVchIdMap.entrySet()) {
                if (batchIds.contains(entry.getValue())) {
                    returnSet.add(entry.getKey());
                }
            }
        }
        return returnSet;
    }

    /**
     * @param batchIds     凭证id
     * @param linkUpBills 单据业务link-Vch映射集合
     * @return 凭证查询参数对象
     */
    private VchPullevpDataParam buildBatchVchParam(Collection<?> batchIds, Map<String, Map<Long, Object>> linkUpBills) {
        // No linked bills means nothing to pull; the null return makes callers skip the batch, so
        // its vouchers stay unflagged.
        if (MapUtil.isEmpty(linkUpBills)) {
            return null;
        }
        List<PullevpDataParam> billParamList = new ArrayList<>(linkUpBills.size());
        VchPullevpDataParam vchParam = new VchPullevpDataParam();
        // Ids are kept as strings because afterSaveData compares them with voucherid strings and
        // binds them into the fbillid IN clause.
        List<String> updateVchIds = batchIds.stream().map(Object::toString).collect(Collectors.toList());
        vchParam.setVchIds(updateVchIds);
        vchParam.setParamList(billParamList);
        vchParam.setBillLinkVchMap(linkUpBills);
        vchParam.setBillType("evp_voucher");
        // One sub-param per upstream bill type, holding that type's bill ids; two types give two
        // plugin calls in executeQuery.
        for (Map.Entry<String, Map<Long, Object>> entry : linkUpBills.entrySet()) {
            PullevpDataParam billParam = new PullevpDataParam();
            billParam.setAccorgid(acctBook.getOrgId());
            billParam.setBillType(entry.getKey());
            billParam.setBillIds(new HashSet<>(entry.getValue().keySet()));
            billParamList.add(billParam);
        }
        return vchParam;
    }
}
