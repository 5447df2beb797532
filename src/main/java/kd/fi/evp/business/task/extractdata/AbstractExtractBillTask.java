/*
 * Pulls source bill data for one account book into evp bill entities, one batch at a time. A
 * caller sets the range with prepareByPeriod or prepareByDate, may set a log id with log, then
 * calls execute. The subclass's queryBillIds splits the work into query params, and each param
 * runs in its own new transaction: a detail log is created, a plugin config is read from
 * evp_queryinterface, the subclass's executeQuery returns JSON rows keyed by source bill type and
 * bill id, convert maps each row to the evp entity given by its tickettype, and each entity group
 * is saved. A failing batch rolls back only its own transaction and is counted in errorTaskCnt,
 * and the next batch still runs.
 */
package kd.fi.evp.business.task.extractdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.evp.business.execlog.PullDataLogServiceHelper;
import kd.fi.evp.common.OriginSystemServiceHelper;
import kd.fi.evp.common.constant.enums.DataFromType;
import kd.fi.evp.common.entity.AccountBookInfo;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.MapUtil;

public abstract class AbstractExtractBillTask {

    protected static final Log logger = LogFactory.getLog("evp.BillExtractTask");

    /**
     * Only stored here, for subclasses to use when building their queries.
     */
    protected AccountBookInfo acctBook;

    protected String vchPullType;

    /**
     * Written onto every converted object as batchcode and used to name detail logs.
     */
    protected String batchNo;

    /**
     * Set only by prepareByPeriod; prepareByDate leaves it unchanged.
     */
    protected DynamicObject period;

    protected Date beginDate;

    protected Date endDate;

    /**
     * Running total of source JSON rows across all successful batches of this instance.
     */
    protected int pullDataCnt;

    /**
     * The default 0 turns off all detail logging; only a positive id creates or finishes detail
     * logs.
     */
    protected long logId;

    /**
     * Keyed by the 1-based batch sequence, so the finish methods can find the detail log that
     * beforeExecuteQuery created for the same batch.
     */
    protected Map<Integer, DynamicObject> logSeqMap = MapUtil.newHashMap();

    /**
     * Counts failed batches, not failed rows.
     */
    protected int errorTaskCnt = 0;

    public AbstractExtractBillTask(AccountBookInfo acctBook) {
        this.acctBook = acctBook;
    }

    public int getPullDataCnt() {
        return pullDataCnt;
    }

    public int getErrorTaskCnt() {
        return errorTaskCnt;
    }

    /**
     * 拉取数据错误数
     */
    protected void incrError() {
        errorTaskCnt++;
    }

    /**
     * Each returned element becomes one batch, numbered from 1 in list order.
     */
    protected abstract List<PullevpDataParam> queryBillIds() throws Exception;

    /**
     * 创建批次明细日志
     */
    protected void beforeExecuteQuery(int taskSeq, PullevpDataParam queryParam) {
        // Nothing is logged unless log() set a positive id.
        if (logId > 0) {
            DynamicObject detailLog = PullDataLogServiceHelper.createDetailLog(batchNo, logId, taskSeq,
                    queryParam.getBillType());
            logSeqMap.put(taskSeq, detailLog);
        }
    }

    /**
     * The outer key is the source bill type, the inner key is the source bill id, and each id maps
     * to the JSON rows pulled for it.
     */
    protected abstract Map<String, Map<Long, List<JSONObject>>> executeQuery(PullevpDataParam queryParam, PullDataInterfaceConfig pluginCfg) throws Exception;

    /**
     * 批次执行完毕，执行数据处理前
     *
     * @param taskSeq   任务序号
     */
    protected void afterExecuteQuery(int taskSeq, PullevpDataParam queryParam,
                                     Map<String, Map<Long, List<JSONObject>>> dataList) {
    }

    /**
     * 数据转换
     */
    protected DynamicObject convertData(Map<String, Object> param) {
        // Only "mainEntityType" and "json" are read here; the other entries convert puts in the
        // map are there for overrides.
        DynamicObjectType mainEntityType = (DynamicObjectType) param.get("mainEntityType");
        JSONObject data = (JSONObject) param.get("json");
        DynamicObject dynObj = new DynamicObject(mainEntityType);
        for (Entry<String, Object> entry : data.entrySet()) {
            String fieldKey = entry.getKey();
            Object fieldVal = entry.getValue();
            DynamicProperty property = mainEntityType.getProperty(fieldKey);
            // JSON keys with no matching property on the target type are dropped.
            if (property == null)
                continue;
            // For amount fields, null or "" becomes BigDecimal.ZERO. For any other field a null or
            // "" value is skipped, so the field keeps the new object's default.
            if (property instanceof AmountProp) {
                if (fieldVal == null || ((fieldVal instanceof String) && StringUtils.isEmpty((String) fieldVal))) {
                    fieldVal = BigDecimal.ZERO;
                }
            } else {
                if (fieldVal == null || ((fieldVal instanceof String) && StringUtils.isEmpty((String) fieldVal))) {
                    continue;
                }
            }
            setVal(dynObj, fieldKey, fieldVal, property);
        }
        return dynObj;
    }

    /**
     * 批次执行完毕，执行数据处理后
     *
     * @param taskSeq     任务序号
     */
    protected void afterSaveData(int taskSeq, PullevpDataParam queryParam,
                                 Map<String, Map<Long, List<JSONObject>>> dataList, Set<String> evpBillTypes) {
        // Counts source rows before conversion, so ids with 3 and 2 rows give 5, including rows
        // that convert skipped for a missing tickettype.
        int batchCnt = 0;
        if (dataList != null) {
            for (Entry<String, Map<Long, List<JSONObject>>> billTypeEntry : dataList.entrySet()) {
                Map<Long, List<JSONObject>> billTypeDatas = billTypeEntry.getValue();
                if (billTypeDatas == null)
                    continue;
                for (Entry<Long, List<JSONObject>> vchEntry : billTypeDatas.entrySet()) {
                    batchCnt += vchEntry.getValue().size();
                }
            }
        }
        // This also runs with null data when no plugin is configured, which adds 0.
        pullDataCnt += batchCnt;

        if (logId > 0) {
            DynamicObject detailLog = logSeqMap.get(taskSeq);
            if (detailLog != null)
                PullDataLogServiceHelper.successFinishDetail(detailLog, batchCnt, evpBillTypes);
        }
    }

    public AbstractExtractBillTask prepareByPeriod(Map<String, Object> params, DynamicObject curPeriod,
                                                   String batchNo, String vchPullType) {
        // The period's bounds are widened to the start and end of day so the last day of the
        // period is fully covered. The params argument is not used here.
        period = curPeriod;
        beginDate = DateFomatUtils.beginOfDay(curPeriod.getDate("begindate"));
        endDate = DateFomatUtils.endOfDay(curPeriod.getDate("enddate"));
        this.batchNo = batchNo;
        this.vchPullType = vchPullType;
        return this;
    }

    public AbstractExtractBillTask prepareByDate(Map<String, Object> params, Date beginDate, Date endDate,
                                                 String batchNo, String vchPullType) {
        // The dates are used exactly as given, with no widening to whole days.
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.batchNo = batchNo;
        this.vchPullType = vchPullType;
        return this;
    }

    /**
     * Returns this so it can be chained after a prepare call.
     */
    public AbstractExtractBillTask log(long logId) {
        this.logId = logId;
        return this;
    }

    public void execute(RequestContext context, Map<String, Object> params) throws Exception {
        // Batches run one after another. An exception from queryBillIds itself propagates, but
        // _executeQuery catches its own failures, so one bad batch does not stop the loop.
        List<PullevpDataParam> batchQueryParams = queryBillIds();
        int taskSeq = 1;
        for (PullevpDataParam queryParam : batchQueryParams) {
            _executeQuery(taskSeq, queryParam);
            taskSeq++;
        }
    }

    /**
     * 批量转换模式
     */
    protected Map<String, List<DynamicObject>> convert(PullevpDataParam queryParam,
                                                       Map<String, Map<Long, List<JSONObject>>> dataList) {
        // Empty or null input gives an empty map, so nothing is saved.
        if (CollectionUtils.isEmpty(dataList))
            return MapUtil.newHashMap();

        Map<String, List<DynamicObject>> billTypeMap = MapUtil.newHashMap();
        for (Entry<String, Map<Long, List<JSONObject>>> billTypeEntry : dataList.entrySet()) {
            String billType = billTypeEntry.getKey();
            Map<Long, List<JSONObject>> billDataMap = billTypeEntry.getValue();
            if (MapUtil.isEmpty(billDataMap))
                continue;
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billType);
            // Stays empty unless the source type is a bill entity with a bill number field, so
            // srcBillNo is then null.
            Map<Long, String> billNoMap = new HashMap<Long, String>(16);
            if (srcEntityType instanceof BillEntityType) {
                String fieldName = ((BillEntityType) srcEntityType).getBillNo();
                if (StringUtils.isNotBlank(fieldName)) {
                    buildbillNoMap(billType, billDataMap.keySet(), fieldName, billNoMap);
                }
            }
            for (Entry<Long, List<JSONObject>> billData : billDataMap.entrySet()) {
                Long billId = billData.getKey();
                List<JSONObject> secBillList = billData.getValue();
                for (JSONObject bill : secBillList) {
                    logger.info("关联单据billid = {}, data = {}", billId, bill.toJSONString());
                    // Rows without a tickettype cannot be routed to a target entity and are
                    // skipped.
                    String ticketType = bill.getString("tickettype");
                    if (StringUtils.isEmpty(ticketType))
                        continue;
                    // If the ticket type has no mapping, or the mapped entity has no metadata, the
                    // row is skipped.
                    String evpBillType = EVoucherModel.EVTABLEMAP.get(ticketType);
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(evpBillType);
                    if (mainEntityType == null)
                        continue;
                    // Converted objects are grouped by target evp entity so each group can be
                    // saved in a single call.
                    List<DynamicObject> billList = billTypeMap.computeIfAbsent(evpBillType, type -> new ArrayList<DynamicObject>());
                    Map<String, Object> param = new HashMap<String, Object>(6);
                    param.put("queryParam", queryParam);
                    param.put("billType", billType);
                    param.put("billId", billId);
                    param.put("srcBillNo", billNoMap.get(billId));
                    param.put("json", bill);
                    param.put("mainEntityType", mainEntityType);
                    DynamicObject dynObj = convertData(param);
                    // 凭证ID替换为外部凭证ID
                    if (dynObj.get("voucherid") != null && bill.containsKey("dap_voucherid")) {
                        Object vchId = dynObj.get("voucherid");
                        Long returnvoucherid = bill.getLong("dap_voucherid");
                        Object extvchid = ((VchPullevpDataParam) queryParam).getXhVchIdMap().get(returnvoucherid);

                        if (StringUtils.isNotBlank(extvchid)) {
                            dynObj.set("voucherid", extvchid);
                        } else {
                            logger.warn("vchId : {} ,returnvoucherid : {} , extvchid {}", vchId, returnvoucherid,
                                    extvchid);
                        }
                    }
                    // These are set after conversion, so they override any same-named values that
                    // came from the JSON.
                    dynObj.set("ishandle", DataFromType.SYS_PULL.getValue());
                    dynObj.set("batchcode", batchNo);
                    dynObj.set("creator", RequestContext.get().getCurrUserId());
                    dynObj.set("originsys", OriginSystemServiceHelper.getDefaultSystemId());
                    dynObj.set("originsys_id", OriginSystemServiceHelper.getDefaultSystemId());
                    dynObj.set("isdelete", false);

                    // Every ticket type except bkrs is marked as already booked.
                    if (!ticketType.equals("bkrs")) {
                        dynObj.set("hasbeenbooked", true);
                    }
                    // 发票以发票代码+发票号码作为序号
                    if (Arrays.asList("inv_spcl_receiver", "inv_ord_receiver",
                            "inv_tlf_receiver").contains(ticketType)
                            && StringUtils.isNotBlank(bill.get("invoicecode"))) {
                        // Concatenated without a separator, e.g. code "044001" and number
                        // "12345678" give seqno "04400112345678".
                        dynObj.set("seqno",
                                bill.getString("invoicecode") + bill.getString("invoicenumber"));
                    }
                    billList.add(dynObj);
                }
            }
        }
        return billTypeMap;
    }

    private void _executeQuery(int taskSeq, PullevpDataParam queryParam) {
        // Each batch gets a new transaction, so rolling back one batch leaves the batches already
        // committed untouched.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Declared outside the inner try so the failure log can report the target types
            // reached before an exception.
            Set<String> evpBillTypes = new HashSet<String>(4);
            try {
                beforeExecuteQuery(taskSeq, queryParam);
                PullDataInterfaceConfig pluginCfg = getServicePathByBillType(queryParam.getBillType());
                // A missing plugin config is not a failure: the batch is logged as a warning and
                // finished as a success with zero rows.
                if (pluginCfg != null) {
                    long t1 = System.currentTimeMillis();
                    logger.info("begin extract bill query at {}, param = [{},{},{}]", t1, queryParam.getAccorgid(),
                            queryParam.getBillType(), queryParam.getBillIds());
                    Map<String, Map<Long, List<JSONObject>>> dataList = executeQuery(queryParam, pluginCfg);
                    long t2 = System.currentTimeMillis();
                    logger.info("end extract bill query at {}, cost: {}, datasize = {}", t2, (t2 - t1),
                            dataList == null ? 0 : dataList.size());
                    afterExecuteQuery(taskSeq, queryParam, dataList);
                    Map<String, List<DynamicObject>> billTypeMap = convert(queryParam, dataList);
                    // The first group that fails to save throws, so later groups are never saved
                    // and the rollback undoes earlier ones.
                    for (Entry<String, List<DynamicObject>> typeEntry : billTypeMap.entrySet()) {
                        evpBillTypes.add(typeEntry.getKey());
                        DynamicObject[] dataEntities = typeEntry.getValue().toArray(new DynamicObject[0]);
                        OperateOption option = OperateOption.create();
                        // 跳过权限校验
                        option.setVariableValue("ishasright", "true");
                        // 标记为系统拉取的数据
                        option.setVariableValue("ishandle", DataFromType.SYS_PULL.getValue());
                        OperationResult opResult = SaveServiceHelper.saveOperate(typeEntry.getKey(), dataEntities,
                                option);
                        if (!opResult.isSuccess()) {
                            List<IOperateInfo> errorList = opResult.getAllErrorOrValidateInfo();
                            // Errors are grouped by the string form of the pk. Each group becomes
                            // "billId=<title of its first info>:" followed by its messages run
                            // together, and the groups are joined with ";".
                            Map<Object, List<IOperateInfo>> billErrorGroup = errorList.stream()
                                    .collect(Collectors.groupingBy(info -> String.valueOf(info.getPkValue())));
                            List<String> errorInfos = new ArrayList<String>(billErrorGroup.size());
                            for (Entry<Object, List<IOperateInfo>> billErrorList : billErrorGroup.entrySet()) {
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
                            throw new KDBizException(String.join(";", errorInfos));
                        }
                    }
                    afterSaveData(taskSeq, queryParam, dataList, evpBillTypes);
                } else {
                    logger.warn("抽取单据{}数据查询插件未配置", queryParam.getBillType());
                    afterSaveData(taskSeq, queryParam, null, null);
                }
            } catch (Exception ex) {
                logger.info("当前批次数据抽取失败,param = {}", queryParam, ex);
                // Rolls back all saves of this batch, then marks the batch as failed and counts
                // it.
                txHandle.markRollback();
                failExecuteQuery(taskSeq, evpBillTypes, ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * For a collection property the value is read as a JSONArray, and each element adds one new
     * entry row. Each row's fields are set by recursing with the sub-properties, and keys the
     * entry type does not have are skipped.
     */
    protected void setVal(DynamicObject dynObj, String fieldKey, Object fieldVal, DynamicProperty property) {
        if (property instanceof DynamicCollectionProperty) {
            JSONArray srcEntryRows = (JSONArray) fieldVal;
            DynamicObjectCollection destEntryRows = dynObj.getDynamicObjectCollection(fieldKey);
            for (int i = 0; i < srcEntryRows.size(); ++i) {
                JSONObject srcRow = srcEntryRows.getJSONObject(i);
                DynamicObject destRow = destEntryRows.addNew();
                for (Entry<String, Object> entryField : srcRow.entrySet()) {
                    DynamicProperty subProp = destEntryRows.getDynamicObjectType()
                            .getProperty(entryField.getKey());
                    if (subProp == null)
                        continue;
                    setVal(destRow, entryField.getKey(), entryField.getValue(), subProp);
                }
            }
        } else {
            if (property instanceof DateProp) {
                if (fieldVal instanceof Date) {
                    dynObj.set(fieldKey, fieldVal);
                } else {
                    // Text values must use the yyyy-MM-dd pattern.
                    Date parseVal = DateFomatUtils.stringToDate(fieldVal.toString(), "yyyy-MM-dd");
                    dynObj.set(fieldKey, parseVal);
                }
            } else if (property instanceof DateTimeProp) {
                if (fieldVal instanceof Date) {
                    dynObj.set(fieldKey, fieldVal);
                } else {
                    // Date-time values that are not already Dates go through ObjectConverter.
                    Date parseVal = (Date) ObjectConverter.convert(fieldVal, Date.class, false);
                    dynObj.set(fieldKey, parseVal);
                }
            } else if (property instanceof BasedataProp) {
                // Base data is set by id through the "_id" key, so the JSON carries the referenced
                // id rather than an object.
                dynObj.set(fieldKey + "_id", fieldVal);
            } else if (property instanceof BooleanProp) {
                // Boolean.valueOf yields true only for "true" in any case, so "1" becomes false.
                dynObj.set(fieldKey, Boolean.valueOf(fieldVal.toString()));
            } else {
                dynObj.set(fieldKey, fieldVal);
            }
        }
    }

    /**
     * 批次执行错误
     */
    protected void failExecuteQuery(int taskSeq, Set<String> evpBillTypes, String errorMsg) {
        incrError();
        if (logId > 0) {
            DynamicObject detailLog = logSeqMap.get(taskSeq);
            if (detailLog != null)
                PullDataLogServiceHelper.failFinishDetail(detailLog, evpBillTypes, errorMsg);
        }
    }

    protected PullDataInterfaceConfig getServicePathByBillType(String billType) {
        // Only an enabled config row for this bill type counts. When none is found the caller
        // treats the batch as unconfigured.
        DynamicObject queryCfg = BusinessDataServiceHelper.loadSingle("evp_queryinterface",
                new QFilter[]{new QFilter("elevouchertype", "=", billType),
                        new QFilter("enable", "=", "1")});
        if (queryCfg == null)
            return null;
        PullDataInterfaceConfig pluginCfg = new PullDataInterfaceConfig();
        String pluginname = queryCfg.getString("pluginname");
        // This throws inside _executeQuery's try, so the batch is recorded as failed.
        if (StringUtils.isEmpty(pluginname)) {
            throw new KDBizException(String.format(ResManager.loadKDString("抽取单据%s数据查询插件路径不正确",
                    "AbstractExtractBillTask_2", "fi-evp-business"), billType));
        }
        pluginCfg.setPluginPath(pluginname);
        pluginCfg.setBillType(billType);
        // A batch size of 0 leaves the config's own default in place.
        int dataSize = queryCfg.getInt("batchdatasize");
        if (dataSize != 0)
            pluginCfg.setDataSize(dataSize);
        return pluginCfg;
    }

    private void buildbillNoMap(String billType, Set<Long> keySet, String fieldName, Map<Long, String> billNoMap) {
        // One query fetches the bill numbers for all ids of this bill type, and try-with-resources
        // closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractExtractBillTask.buildbillNoMap", billType,
                "id," + fieldName, new QFilter("id", "in", keySet).toArray(), null)) {
            for (Row row : dataSet) {
                billNoMap.put(row.getLong("id"), row.getString(fieldName));
            }
        }
    }
}
