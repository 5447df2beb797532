/*
 * Lists where extracted data came from, and each constant carries the string code that is stored.
 */
package kd.fi.evp.common.constant.enums;

/**
 * 数据来源
 */
public enum DataFromType {
    /**
     * 系统拉取
     */
    SYS_PULL("0");

    private final String value;

    DataFromType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
