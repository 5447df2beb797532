/*
 * Maps receiver-style bill type keys to the electronic voucher entity that stores them. The three
 * invoice keys all map to evp_invoice.
 */
package kd.fi.evp.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 电子凭证模型
 */
public class EVoucherModel {

    /**
     * 票据类型对应的电子凭证实体
     */
    public static final Map<String, String> EVTABLEMAP = new HashMap<>();

    static {
        EVTABLEMAP.put("bkrs", "evp_bkrs");
        EVTABLEMAP.put("bker_receiver", "evp_bker");
        EVTABLEMAP.put("inv_spcl_receiver", "evp_invoice");
        EVTABLEMAP.put("inv_ord_receiver", "evp_invoice");
        EVTABLEMAP.put("inv_tlf_receiver", "evp_invoice");
    }
}
