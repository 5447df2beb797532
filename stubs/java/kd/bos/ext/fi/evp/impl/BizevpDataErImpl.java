/* Stand-in for the invoice service of another app: see README, "stubs/". */
package kd.bos.ext.fi.evp.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizevpDataErImpl {

    /**
     * @return for every "seqno" among the bills' rows, the invoice of that seqno as JSON, with
     * its items as an "entryentity" array, keyed by seqno
     */
    public Map<String, JSONObject> getSeqNoAndJson(Map<Long, List<JSONObject>> billJsons) {
        Set<String> seqNos = new HashSet<>();
        for (List<JSONObject> rows : billJsons.values()) {
            for (JSONObject row : rows) {
                if (row.getString("seqno") != null) {
                    seqNos.add(row.getString("seqno"));
                }
            }
        }
        Map<String, JSONObject> invoices = new HashMap<>();
        for (DynamicObject invoice : BusinessDataServiceHelper.load("rim_invoice", null,
                new QFilter("seqno", "in", seqNos).toArray())) {
            invoices.put(invoice.getString("seqno"), BizevpQueryImpl.toJson(invoice));
        }
        return invoices;
    }
}
