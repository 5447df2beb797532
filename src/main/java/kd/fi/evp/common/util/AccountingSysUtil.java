/*
 * Reads accounting data through the platform query services: a book for an org and book type,
 * assembled with the org and book type names into an AccountBookInfo; the main book type; and the
 * period just before a given one. The methods are independent static lookups and share no state.
 */
package kd.fi.evp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.evp.common.entity.AccountBookInfo;

/**
 * 会计账簿、账簿类型及会计期间查询
 */
public class AccountingSysUtil {

    /**
     * 获取组织指定账簿类型的会计账簿
     *
     * @param orgId      核算组织
     * @param bookTypeId 账簿类型
     * @return 账簿信息，不存在时为null
     */
    public static AccountBookInfo getAcctBookFromAccSys(long orgId, long bookTypeId) {
        // The book is queried first, and the org and book type are queried only when it exists, so
        // an unknown org and type pair costs one query and returns null.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "number,periodtype,curperiod,accounttable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        if (book == null) {
            return null;
        }
        // The results of these two lookups are used without null checks, so the org and book type
        // must exist whenever the book does.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter("id", "=", orgId).toArray());
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "name",
                new QFilter("id", "=", bookTypeId).toArray());
        AccountBookInfo bookInfo = new AccountBookInfo();
        bookInfo.setOrgId(orgId);
        bookInfo.setOrgNumber(org.getString("number"));
        bookInfo.setOrgName(org.getString("name"));
        bookInfo.setNumber(book.getString("number"));
        bookInfo.setBookTypeId(bookTypeId);
        bookInfo.setBookTypeName(bookType.getString("name"));
        bookInfo.setPeriodTypeId(book.getLong("periodtype"));
        bookInfo.setCurPeriodId((Long) book.get("curperiod"));
        bookInfo.setAcctTableId(book.getLong("accounttable"));
        return bookInfo;
    }

    /**
     * @return 主账簿类型(id,name)
     */
    public static DynamicObject getMainBookType() {
        // The main book type is the one whose accounttype is '1'. In the tests, type 10 "Main
        // book" is seeded with that flag.
        return QueryServiceHelper.queryOne("bd_accountbookstype", "id,name",
                new QFilter("accounttype", "=", "1").toArray());
    }

    /**
     * 同一期间类型中紧挨着的上一期间，调整期除外
     *
     * @param periodId 期间
     * @return 上一期间，不存在时为null
     */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype,begindate",
                new QFilter("id", "=", periodId).toArray());
        // Candidates have the same period type, are not adjustment periods, and begin strictly
        // before the given period. For December (begins 12-01), November (11-01) and its
        // adjustment period (11-30) both begin earlier, and the isadjustperiod filter drops the
        // adjustment period.
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"))
                .and(new QFilter("isadjustperiod", "=", false))
                .and("begindate", "<", period.getDate("begindate"));
        // Sorted by begin date, newest first, so element 0 is the nearest earlier period.
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,number,name,begindate,enddate",
                filter.toArray(), "begindate desc");
        // An empty result means the given period is the earliest of its type, and null is
        // returned.
        return periods.length == 0 ? null : periods[0];
    }
}
