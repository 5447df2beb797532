/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.ext.fi.evp.model;

import java.io.Serializable;
import java.util.Set;

/**
 * What a query plugin is asked for: bills of a type by id, with their vouchers and org.
 */
public class PullevpDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billType;

    private Set<Long> billIds;

    private Set<Long> voucherIds;

    private Long accorgid;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public void setVoucherIds(Set<Long> voucherIds) {
        this.voucherIds = voucherIds;
    }

    public Long getAccorgid() {
        return accorgid;
    }

    public void setAccorgid(Long accorgid) {
        this.accorgid = accorgid;
    }

    @Override
    public String toString() {
        return "PullevpDataParam{billType=" + billType + ", billIds=" + billIds + ", voucherIds=" + voucherIds
                + ", accorgid=" + accorgid + "}";
    }
}
