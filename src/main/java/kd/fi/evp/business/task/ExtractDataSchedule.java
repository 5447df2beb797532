/*
 * Resolves the task's string parameters into the ids and date range the extraction needs, then
 * runs ExtractDataFormTask synchronously with the same map. Comma-separated org numbers become org
 * primary keys. The presence of a "period" key picks the mode: period mode resolves the book type
 * and period type numbers to ids for evp_voucher, while date mode sets a month-based start and end
 * date for evp_bkrs. Any failed lookup logs an error and returns without extracting. Every value
 * is added to the incoming map in place, and that map is what gets passed on.
 */
package kd.fi.evp.business.task;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.evp.common.util.DateFomatUtils;

/**
 * @Description 拉取数据定时任务：获取传输过来的日期范围拉取数据
 * 业务单据类型 ,多个OrgId逗号分隔 ,日期类型 , 当期 , 帐簿类型 ,期间类型
 */
public class ExtractDataSchedule extends AbstractTask {

    private static Log logger = LogFactory.getLog(ExtractDataSchedule.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("begin ExtractDataSchedule,taskID={},params={}", taskId, SerializationUtils.toJsonString(map));

        // 校验组织
        List<String> orgnumbers = Arrays.asList(((String) map.get("orgs")).split(","));
        // Numbers that match no org just yield no key, so "A01,XX" still runs with A01's key. The
        // task stops only when none of the numbers match.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org",
                new QFilter("number", "in", orgnumbers).toArray(), null, -1);
        if (pks == null || pks.size() == 0) {
            logger.error("orgs illegal : {}", orgnumbers);
            return;
        }
        // The keys go in as a new "orgIds" entry, and the original "orgs" string stays in the map.
        map.put("orgIds", pks);

        // Only the presence of the key is checked, so even a null or empty "period" value selects
        // period mode.
        if (map.containsKey("period")) {// 期间类型 , 当期 , 帐簿类型
            map.put("filterType", "period");
            map.put("evpBillType", "evp_voucher");
            // 校验账簿类型
            String bookTypeNumber = (String) map.get("booktypenumber");
            DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id,name",
                    new QFilter("number", "=", bookTypeNumber).toArray());
            if (bookType == null) {
                logger.error("booktypenumber illegal : {}", bookTypeNumber);
                return;
            }
            map.put("bookType", bookType.getLong("id"));
            map.put("bookTypeName", bookType.getString("name"));
            // 校验期间类型
            String periodtypenumber = (String) map.get("periodtypenumber");
            DynamicObject periodType = QueryServiceHelper.queryOne("bd_period_type", "id,name",
                    new QFilter("number", "=", periodtypenumber).toArray());
            if (periodType == null) {
                logger.error("periodtypenumber illegal : {}", periodtypenumber);
                return;
            }
            map.put("periodtype", periodType.getLong("id"));
            // beginPeriod and endPeriod are added as keys with null values, not left out.
            map.put("beginPeriod", null);
            map.put("endPeriod", null);
        } else {// 单据日期本期、上期、上期-本期
            String type = (String) map.get("month");
            map.put("filterType", "date");
            map.put("evpBillType", "evp_bkrs");
            // date is the first day of the current month; the ranges below are built from it and
            // from lastMonth.
            Date date = DateFomatUtils.getFirstMonthDay(new Date());
            Date lastMonth = DateFomatUtils.getLastMonthdate();
            // "0" spans the current month, "1" the last month, and "2" from the first day of the
            // last month to the last day of the current one. Any other value leaves startDate and
            // endDate unset.
            if ("0".equals(type)) {
                map.put("startDate", date);
                map.put("endDate", DateFomatUtils.getLastMonthDay(date));
            } else if ("1".equals(type)) {
                map.put("startDate", lastMonth);
                map.put("endDate", DateFomatUtils.getLastMonthDay(lastMonth));
            } else if ("2".equals(type)) {
                map.put("startDate", lastMonth);
                map.put("endDate", DateFomatUtils.getLastMonthDay(date));
            }
        }
        // Marks the map as built by this schedule before it is handed on.
        map.put("ExtractDataSchedule", "true");

        logger.info("end ExtractDataSchedule,taskID={},params={}", taskId, SerializationUtils.toJsonString(map));

        // The extraction shares this task's id and request context and runs inside this call, so
        // this method returns only after the extraction finishes.
        ExtractDataFormTask extractDataFormTask = new ExtractDataFormTask();
        extractDataFormTask.setTaskId(taskId);
        extractDataFormTask.execute(requestContext, map);

    }
}
