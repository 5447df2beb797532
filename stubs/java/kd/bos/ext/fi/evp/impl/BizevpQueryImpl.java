/* Stand-in for the query plugin that other apps register in evp_queryinterface: see README, "stubs/". */
package kd.bos.ext.fi.evp.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizevpQueryImpl {

    /**
     * @return the ids of the org's bank statements whose bizdate lies in [beginDate, endDate]
     */
    public List<Long> getBkrsids(Long orgId, Date beginDate, Date endDate) {
        QFilter filter = new QFilter("org", "=", orgId).and("bizdate", ">=", beginDate).and("bizdate", "<=", endDate);
        return QueryServiceHelper.queryPrimaryKeys("bei_elecstatement", filter.toArray(), "id", -1).stream()
                .map(id -> ((Number) id).longValue()).collect(Collectors.toList());
    }

    /**
     * @return the bills of the param's type whose id is in its billIds, one JSON object each with
     * "billid" set to the bill's id, keyed by id
     */
    public Map<Long, List<JSONObject>> getEvpJsonList(PullevpDataParam param) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(param.getBillType(), null,
                new QFilter("id", "in", param.getBillIds()).toArray());
        return Arrays.stream(bills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> {
            JSONObject json = toJson(bill);
            json.put("billid", bill.getLong("id"));
            return new ArrayList<>(Collections.singletonList(json));
        }));
    }

    /**
     * The object's properties but its id, the entry rows as an "entryentity" array.
     */
    static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject();
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            if ("id".equals(property.getName())) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) object.get(property.getName())) {
                    rows.add(toJson(row));
                }
                json.put(property.getName(), rows);
            } else {
                json.put(property.getName(), object.get(property.getName()));
            }
        }
        return json;
    }
}
