/*
 * Reads one evp_sysconfig value by its number. The tests drive the extraction job through the key
 * pulldata with values A, B or C.
 */
package kd.fi.evp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数
 */
public class SysConfigUtil {

    /**
     * @return 编码为key的参数值，不存在时为null
     */
    public static String getString(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("evp_sysconfig", "value",
                new QFilter("number", "=", key).toArray());
        // A missing row gives null, which callers can tell apart from a stored empty value.
        return config == null ? null : config.getString("value");
    }
}
