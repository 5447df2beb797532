/*
 * Looks up the id of the origin system flagged as default in evp_originsys.
 */
package kd.fi.evp.common;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 来源系统
 */
public class OriginSystemServiceHelper {

    /**
     * @return 默认来源系统id
     */
    public static long getDefaultSystemId() {
        // Precondition: a row with isdefault '1' must exist, because getLong is called directly on
        // the query result.
        return QueryServiceHelper.queryOne("evp_originsys", "id", new QFilter("isdefault", "=", "1").toArray())
                .getLong("id");
    }
}
