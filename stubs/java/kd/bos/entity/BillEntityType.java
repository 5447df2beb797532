/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity;

/**
 * An entity whose table has a bill number column.
 */
public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String table) {
        super(name, table);
    }

    public String getBillNo() {
        return "billno";
    }
}
