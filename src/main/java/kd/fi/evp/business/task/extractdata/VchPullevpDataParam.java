/*
 * Holds one batch of voucher-driven extraction on top of the inherited PullevpDataParam: the
 * batch's voucher ids, the vouchers whose bills failed to save, a voucher-to-source-voucher map,
 * bill-to-voucher links grouped by bill type, and one query parameter per bill type. The setters
 * store the given references and the getters return them, so callers share the collections they
 * pass in. billLinkVchMap has the same shape as the maps that EvpDapUtil.getLinkUpBills and
 * getExtLinkUpBills return.
 */
package kd.fi.evp.business.task.extractdata;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.fi.evp.model.PullevpDataParam;

/**
 * 按凭证抽取上游单据的批次参数
 */
public class VchPullevpDataParam extends PullevpDataParam {

    /**
     * Fixed Java serialization version; changing it makes instances serialized under the old value
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 本批次凭证id
     */
    private List<String> vchIds;

    /**
     * 单据保存失败的凭证id
     */
    private Set<String> failVchIds;

    /**
     * 凭证id与来源凭证的映射
     */
    private Map<Long, Object> xhVchIdMap;

    /**
     * {单据类型: {单据id: 凭证id}}
     */
    private Map<String, Map<Long, Object>> billLinkVchMap;

    /**
     * 各单据类型的查询参数
     */
    private List<PullevpDataParam> paramList;

    public List<String> getVchIds() {
        return vchIds;
    }

    public void setVchIds(List<String> vchIds) {
        this.vchIds = vchIds;
    }

    public Set<String> getFailVchIds() {
        return failVchIds;
    }

    public void setFailVchIds(Set<String> failVchIds) {
        this.failVchIds = failVchIds;
    }

    public Map<Long, Object> getXhVchIdMap() {
        return xhVchIdMap;
    }

    public void setXhVchIdMap(Map<Long, Object> xhVchIdMap) {
        this.xhVchIdMap = xhVchIdMap;
    }

    public Map<String, Map<Long, Object>> getBillLinkVchMap() {
        return billLinkVchMap;
    }

    public void setBillLinkVchMap(Map<String, Map<Long, Object>> billLinkVchMap) {
        this.billLinkVchMap = billLinkVchMap;
    }

    public List<PullevpDataParam> getParamList() {
        return paramList;
    }

    public void setParamList(List<PullevpDataParam> paramList) {
        this.paramList = paramList;
    }
}
