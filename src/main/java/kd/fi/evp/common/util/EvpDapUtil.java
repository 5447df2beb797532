/*
 * Reads bill-voucher links from dap_tracker, either by internal voucher id or by external voucher
 * id. The two bill lookups share getLinkBills and differ only in the voucher column they filter on
 * and return. getXhVchIdMap instead maps each internal voucher id to its external one.
 */
package kd.fi.evp.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据与凭证的关联关系(dap_tracker)
 */
public class EvpDapUtil {

    /**
     * @param voucherIds 凭证id
     * @return {单据类型: {单据id: 凭证id}}
     */
    public static Map<String, Map<Long, Object>> getLinkUpBills(Collection<Long> voucherIds) {
        return getLinkBills("voucherid", voucherIds);
    }

    /**
     * @param extVoucherIds 外部凭证id
     * @return {凭证id: 外部凭证id}
     */
    public static Map<Long, Object> getXhVchIdMap(Collection<Object> extVoucherIds) {
        // Sized to the number of external ids asked for, although one external id may match
        // several tracker rows.
        Map<Long, Object> xhVchIdMap = new HashMap<>(extVoucherIds.size());
        for (DynamicObject link : QueryServiceHelper.query("dap_tracker", "voucherid,extvoucherid",
                new QFilter("extvoucherid", "in", extVoucherIds).toArray())) {
            // If one internal voucher id appears on several rows, the external id read last is
            // kept.
            xhVchIdMap.put(link.getLong("voucherid"), link.getString("extvoucherid"));
        }
        return xhVchIdMap;
    }

    /**
     * @param extVoucherIds 外部凭证id
     * @return {单据类型: {单据id: 外部凭证id}}
     */
    public static Map<String, Map<Long, Object>> getExtLinkUpBills(Collection<Object> extVoucherIds) {
        return getLinkBills("extvoucherid", extVoucherIds);
    }

    /**
     * vchField is appended to the select list and used in the filter, so it must be a dap_tracker
     * column name.
     */
    private static Map<String, Map<Long, Object>> getLinkBills(String vchField, Collection<?> vchIds) {
        Map<String, Map<Long, Object>> linkBills = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("dap_tracker", "billtype,billid," + vchField,
                new QFilter(vchField, "in", vchIds).toArray())) {
            // Rows are grouped by billtype, and a bill id seen twice keeps the value read last.
            // The value is the raw voucher column, so it is an internal or external id depending
            // on vchField. With tracker rows (cas_recbill, 800, voucher 700) and (ap_finapbill,
            // 900, voucher 700), the result is {cas_recbill: {800: 700}, ap_finapbill: {900:
            // 700}}.
            linkBills.computeIfAbsent(link.getString("billtype"), type -> new HashMap<>())
                    .put(link.getLong("billid"), link.get(vchField));
        }
        return linkBills;
    }
}
