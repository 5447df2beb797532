/*
 * Holds the pull settings for one bill type: the type, the query plugin's path and a batch size.
 * ExtractUpBillByVchTask builds an empty one for evp_voucher so its batches pass the config check,
 * and reads pluginPath for each upstream type.
 */
package kd.fi.evp.business.task.extractdata;

import java.io.Serializable;

public class PullDataInterfaceConfig implements Serializable {

    private static final long serialVersionUID = -7345411354438982866L;
    /**
     * 单据类型
     */
    private String billType;
    /**
     * 单据抽取插件路径
     */
    private String pluginPath;
    /**
     * 批量取值默认2000
     */
    private Integer dataSize = 2000;

    /**
     * @return 获取单据类型
     */
    public String getBillType() {
        return billType;
    }

    /**
     * @param billType 单据类型
     */
    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * @return 获取单据抽取插件路径
     */
    public String getPluginPath() {
        return pluginPath;
    }

    /**
     * @param pluginPath 单据抽取插件路径
     */
    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    /**
     * @return 获取批量取值默认
     */
    public Integer getDataSize() {
        return dataSize;
    }

    /**
     * @param dataSize 批量取值默认
     */
    public void setDataSize(Integer dataSize) {
        this.dataSize = dataSize;
    }
}
