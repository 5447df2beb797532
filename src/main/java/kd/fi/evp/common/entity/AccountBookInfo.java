/*
 * Plain holder for one accounting book, as AccountingSysUtil.getAcctBookFromAccSys fills it. It
 * holds the org's id, number and name, the book's own number, the book type id and name, and the
 * ids of the period type, current period and account table.
 */
package kd.fi.evp.common.entity;

/**
 * 会计账簿信息：核算组织、账簿类型、期间类型、当前期间及科目表
 */
public class AccountBookInfo {

    /**
     * Id of the accounting org the book belongs to; getAcctBookFromAccSys sets it from its
     * argument, not from the query.
     */
    private Long orgId;

    private String orgNumber;

    private String orgName;

    /**
     * The book's own number, as opposed to orgNumber.
     */
    private String number;

    private Long bookTypeId;

    private String bookTypeName;

    /**
     * Period type of the book; AccountingSysUtil.getPreviousPeriod looks for earlier periods only
     * within one period type.
     */
    private Long periodTypeId;

    /**
     * Filled by casting the raw curperiod value instead of using getLong, as the other ids are.
     */
    private Long curPeriodId;

    private Long acctTableId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public String getBookTypeName() {
        return bookTypeName;
    }

    public void setBookTypeName(String bookTypeName) {
        this.bookTypeName = bookTypeName;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public Long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(Long acctTableId) {
        this.acctTableId = acctTableId;
    }
}
