/*
 * Runs a scheduled or on-demand job that extracts bills and invoices for a list of organizations,
 * either by accounting period or by date range. execute checks the parameters and the pulldata
 * system setting, loads the organizations once into an id map, and picks one of two paths by
 * filterType. Each path first builds the full list of units of work, either organization by month
 * range or organization by period. It then runs each unit: write a header log row, get a bill task
 * from ExtractDataService, prepare it with the unit's range, link it to the log id, execute it and
 * finish the log. An exception in one unit is caught and logged, so the remaining units still run.
 */
package kd.fi.evp.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.evp.business.execlog.PullDataLogServiceHelper;
import kd.fi.evp.business.task.extractdata.AbstractExtractBillTask;
import kd.fi.evp.business.task.extractdata.ExtractDataService;
import kd.fi.evp.common.entity.AccountBookInfo;
import kd.fi.evp.common.util.AccountingSysUtil;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.MapUtil;
import kd.fi.evp.common.util.SysConfigUtil;

/**
 * @description 数据抽取共用任务
 */
public class ExtractDataFormTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(ExtractDataFormTask.class);

    /**
     * 执行程序
     * 按期间或按日期范围逐组织抽取数据
     *
     * @param context
     * @param params
     * @throws KDException
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        logger.info("开始执行数据抽取任务,taskID={},params={}", taskId, SerializationUtils.toJsonString(params));
        // Entries may be numbers or strings; each is turned into a long later through toString and
        // Long.parseLong.
        List<Object> orgIds = (List<Object>) params.get("orgIds");
        if (orgIds == null || orgIds.size() == 0) {
            return;
        }
        String evpBillType = MapUtil.getStr(params, "evpBillType");
        if (StringUtils.isEmpty(evpBillType)) {
            return;
        }

        String pulldata = SysConfigUtil.getString("pulldata");
        // Only the value "C" stops the run here; any other value is passed on to the bill tasks as
        // a string.
        if ("C".equals(pulldata)) {
            logger.info("系统未开启抽取数据功能");
            return;
        }
        // Organizations are loaded once so each unit's log can show number and name without a
        // query per unit; ids not found in bos_org get no entry in the map.
        DynamicObject[] orgList = BusinessDataServiceHelper.load("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, DynamicObject> orgNameMap = Arrays.stream(orgList).collect(Collectors.toMap(org -> org.getLong("id"), org -> org));

        String filterType = MapUtil.getStr(params, "filterType");
        // Any filterType other than "period", including a missing one, takes the date path.
        if ("period".equals(filterType)) {
            pullDataByPeriod(context, params, orgIds, evpBillType, pulldata, orgNameMap);
        } else {
            pullDataByDate(context, params, orgIds, evpBillType, pulldata, orgNameMap);
        }
    }

    private void pullDataByDate(RequestContext context, Map<String, Object> params, List<Object> orgIds, String evpBillType, Object pulldata, Map<Long, DynamicObject> orgNameMap) {
        Date startDate = MapUtil.getDate(params, "startDate");
        Date endDate = MapUtil.getDate(params, "endDate");

        List<Tuple<Date, Date>> dataRangeList = new ArrayList<>();
        // 按月拆分成任务
        int monthDiff = DateFomatUtils.betweenMonth(startDate, endDate, true) + 1;
        // monthDiff is one more than betweenMonth's result, so this branch is taken only when
        // betweenMonth returns -1, and it then builds one range from startDate to that month's
        // last day.
        if (monthDiff == 0) {
            dataRangeList.add(new Tuple<>(startDate, DateFomatUtils.getLastMonthDay(startDate)));
        } else {
            Date curMonthStart = startDate;

            // If betweenMonth returns 2, three ranges are built. The first starts at startDate, each
            // later one on the first day of the next month; each ends on its month's last day,
            // except the last, which ends at endDate.
            for (int i = 0; i < monthDiff; i++) {
                Date curMonthEnd = i == monthDiff - 1 ? endDate : DateFomatUtils.getLastMonthDay(curMonthStart);
                dataRangeList.add(new Tuple<>(curMonthStart, curMonthEnd));
                // Moving one month ahead and then to that month's first day makes every range
                // after the first start on day 1, whatever day startDate fell on.
                curMonthStart = DateFomatUtils.getFirstMonthDay(DateFomatUtils.offsetMonth(curMonthStart, 1));
            }
        }

        // Localized operation name from the fi-evp-business resources, stored as opname and opdesc
        // on every header row of this run.
        String opName = ResManager.loadKDString("抽取单据、发票", "PullDataOpName_2", "fi-evp-business");

        // Used only for the progress percentage; e.g. 2 organizations and 3 ranges give 6 units.
        int totalTask = orgIds.size() * dataRangeList.size();
        int progress = 0;
        for (Object originOrgId : orgIds) {
            long orgId = Long.parseLong(originOrgId.toString());

            for (Tuple<Date, Date> monthRange : dataRangeList) {
                DynamicObject logEntity = null;
                try {
                    // Task info is queried again for every unit; createTaskLog takes the dispatch
                    // time and id from it.
                    TaskInfo taskInfo = JobClient.queryTask(taskId);
                    // The date path has no account book, so this object carries only organization
                    // fields, and the period number and name are logged as empty strings.
                    AccountBookInfo logInfo = new AccountBookInfo();
                    DynamicObject orgDyn = orgNameMap.get(orgId);
                    logInfo.setOrgId(orgId);
                    logInfo.setOrgNumber(orgDyn.getString("number"));
                    logInfo.setOrgName(orgDyn.getString("name"));

                    logEntity = PullDataLogServiceHelper.createTaskLog(opName, context, taskInfo, logInfo, "", "", monthRange.item1, monthRange.item2);

                    // The bill task gets the range bounds, this job's task id and the pulldata
                    // setting, and log ties it to the header row's id; if createTaskLog returned
                    // null, getLong throws here and the catch below runs with logEntity still
                    // null.
                    AbstractExtractBillTask task = ExtractDataService.get(evpBillType, logInfo)
                            .prepareByDate(params, monthRange.item1, monthRange.item2, this.taskId, pulldata.toString())
                            .log(logEntity.getLong("id"));

                    task.execute(context, params);

                    // 不是定时调度就更新进度条
                    if(!params.containsKey("ExtractDataSchedule")) {
                        ++progress;
                        // Integer percentage of units finished so far, e.g. the 4th of 6 units
                        // reports 4 * 100 / 6 = 66; a unit that throws before this point is not
                        // counted.
                        feedbackProgress(progress * 100 / totalTask);
                    }

                    // Errors counted inside the bill task mark the header row failed with an empty
                    // message, and its pulled count is then not stored.
                    if (task.getErrorTaskCnt() > 0) {
                        PullDataLogServiceHelper.failFinishTask(logEntity, "");
                    } else {
                        PullDataLogServiceHelper.successFinishTask(logEntity, task.getPullDataCnt());
                    }
                } catch (Exception e) {
                    logger.error("数据抽取异常", e);
                    if (logEntity != null) {
                        PullDataLogServiceHelper.failFinishTask(logEntity, ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
            }
        }
    }

    private void pullDataByPeriod(RequestContext context, Map<String, Object> params, List<Object> orgIds, String evpBillType, Object pulldata, Map<Long, DynamicObject> orgNameMap) {
        Long bookTypeId = MapUtil.getLong(params, "bookType");
        String bookTypeName = MapUtil.getStr(params, "bookTypeName");
        // beginPeriod and endPeriod are period ids; only when both are present is an explicit
        // range used, otherwise the period parameter picks the current and/or previous period.
        Long beginPeriodId = MapUtil.getLong(params, "beginPeriod");
        Long endPeriodId = MapUtil.getLong(params, "endPeriod");
        String type = MapUtil.getStr(params, "period");
        // 期间类型
        Long periodtype = MapUtil.getLong(params, "periodtype");
        // Summed over the first loop, so the progress denominator is known before any extraction
        // starts.
        int totalTask = 0;
        List<Tuple<Long, List<DynamicObject>>> execTaskList = new ArrayList<>(10);
        Map<Long, AccountBookInfo> execOrgBookMap = MapUtil.newHashMap();
        // 预处理组织以及期间的范围信息
        for (Object originOrgId : orgIds) {
            long orgId = Long.parseLong(originOrgId.toString());
            AccountBookInfo acctBook = null;
            if (bookTypeId != null) {
                acctBook = AccountingSysUtil.getAcctBookFromAccSys(orgId, bookTypeId);
            } else {
                // 未指定则使用主账簿后抽取
                DynamicObject mainBookType = AccountingSysUtil.getMainBookType();
                // bookTypeName is overwritten with the main book type's name so the error message
                // below names the type that was searched for.
                bookTypeName = mainBookType.getString("name");
                acctBook = AccountingSysUtil.getAcctBookFromAccSys(orgId, mainBookType.getLong("id"));
            }
            // A missing book throws out of the whole method during this preparation loop, so no
            // organization is extracted, including those already checked.
            if (acctBook == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("核算组织%1$s不存在账簿类型为%2$s会计账簿", "ExtractDataFormTask_1",
                        "fi-evp-business"), orgNameMap.get(orgId).getString("name"), bookTypeName));
            }

            // Stored before the period-type check, so an organization skipped there is still in
            // this map but never in execTaskList.
            execOrgBookMap.put(orgId, acctBook);

            // 账簿期间类型与所选期间类型不一致的组织跳过
            if (periodtype != null && acctBook.getPeriodTypeId().compareTo(periodtype) != 0) {
                logger.warn("当期组织的会计账簿期间类型与所选期间类型不一致,org = {},number = {},periodTypeId = {},periodtype = {}",
                        acctBook.getOrgName(), acctBook.getNumber(), acctBook.getPeriodTypeId(), periodtype);
                continue;
            }

            List<DynamicObject> periodRange = new ArrayList<>();

            if (beginPeriodId != null && endPeriodId != null) {
                // 指定会计期间范围
                QFilter periodFilter = new QFilter("periodtype", "=", acctBook.getPeriodTypeId());
                // Selects non-adjustment periods of the book's period type with ids from
                // beginPeriodId to endPeriodId inclusive; the range is bounded by ids, not by
                // dates.
                periodFilter = periodFilter.and("id", ">=", beginPeriodId)
                        .and(new QFilter("isadjustperiod", "=", false))
                        .and("id", "<=", endPeriodId);
                // 按id升序
                DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,number,name,begindate,enddate", periodFilter.toArray(), "id");
                periodRange = Arrays.asList(periods);
            } else {
                Long curPeriodId = acctBook.getCurPeriodId();
                // Without a current period the organization is skipped and adds nothing to
                // totalTask.
                if (curPeriodId == null) {
                    logger.warn("当期组织的会计账簿没有没有当前期间,org = {}", acctBook.getOrgName());
                    continue;
                }
                DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, "bd_period");

                DynamicObject previousPeriod = AccountingSysUtil.getPreviousPeriod(curPeriodId);

                // "0" runs the current period, "1" only the previous one when it exists, and "2"
                // both with current first; any other value leaves the list empty, so the
                // organization is listed with no periods and nothing runs for it.
                if ("0".equals(type)) {
                    periodRange.add(period);
                } else if ("1".equals(type)) {
                    if (previousPeriod != null) {
                        periodRange.add(previousPeriod);
                    }
                } else if ("2".equals(type)) {
                    periodRange.add(period);
                    if (previousPeriod != null) {
                        periodRange.add(previousPeriod);
                    }
                }
            }
            // 一个期间一个任务
            totalTask += periodRange.size();
            execTaskList.add(new Tuple<>(orgId, periodRange));
        }

        String opName = ResManager.loadKDString("抽取单据、发票", "PullDataOpName_2", "fi-evp-business");
        int progress = 0;
        // 逐组织按期间执行任务
        for (Tuple<Long, List<DynamicObject>> orgTaskList : execTaskList) {
            long orgId = orgTaskList.item1;
            // The book comes from the first loop, so each period's log carries the same
            // organization and book type.
            AccountBookInfo acctBook = execOrgBookMap.get(orgId);
            List<DynamicObject> periodRange = orgTaskList.item2;

            // 逐期间执行任务
            for (DynamicObject curPeriod : periodRange) {
                DynamicObject logEntity = null;
                try {
                    TaskInfo taskInfo = JobClient.queryTask(taskId);
                    String periodNumber = curPeriod.getString("number");
                    String periodName = curPeriod.getString("name");
                    // Both bounds go through beginOfDay, so endDate is the start of the period's
                    // last day.
                    Date beginDate = DateFomatUtils.beginOfDay(curPeriod.getDate("begindate"));
                    Date endDate = DateFomatUtils.beginOfDay(curPeriod.getDate("enddate"));

                    logEntity = PullDataLogServiceHelper.createTaskLog(opName, context, taskInfo, acctBook, periodNumber, periodName, beginDate, endDate);

                    // prepareByPeriod receives the whole period row rather than just its dates.
                    AbstractExtractBillTask task = ExtractDataService.get(evpBillType, acctBook)
                            .prepareByPeriod(params, curPeriod, this.taskId, pulldata.toString())
                            .log(logEntity.getLong("id"));

                    task.execute(context, params);

                    // 不是定时调度就更新进度条
                    if(!params.containsKey("ExtractDataSchedule")) {
                        ++progress;
                        feedbackProgress(progress * 100 / totalTask);
                    }

                    if (task.getErrorTaskCnt() > 0) {
                        PullDataLogServiceHelper.failFinishTask(logEntity, "");
                    } else {
                        PullDataLogServiceHelper.successFinishTask(logEntity, task.getPullDataCnt());
                    }
                } catch (Exception e) {
                    logger.error("数据抽取异常", e);
                    if (logEntity != null) {
                        PullDataLogServiceHelper.failFinishTask(logEntity, ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
            }
        }
    }
}
