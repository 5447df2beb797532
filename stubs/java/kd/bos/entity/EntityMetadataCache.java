/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;

/**
 * Entity metadata read from the database's catalog: entity x is table T_X, property p column FP,
 * id FID; table T_XENTRY holds the entry rows "entryentity" (FENTRYID, FID of the parent, FSEQ).
 * A column commented 'basedata' is base data named without F and ID; one commented 'boolean' a
 * boolean.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * @return the metadata, or null when the entity has no table
     */
    public static MainEntityType getDataEntityType(String name) {
        if (name == null) {
            return null;
        }
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            // Unlike the platform, which builds entity metadata from the designed entity and form
            // metadata, this stub derives it from the JDBC column catalog of table T_<NAME>. It
            // caches a result only when one is found, so an entity without a table is looked up in
            // the catalog again on every call.
            type = DB.call(connection -> read(connection, name));
            if (type != null) {
                TYPES.put(name, type);
            }
        }
        return type;
    }

    private static MainEntityType read(Connection connection, String name) throws SQLException {
        String table = "T_" + name.toUpperCase();
        Map<String, Object[]> columns = columns(connection, table);
        if (columns.isEmpty()) {
            return null;
        }
        // The stub makes a bill entity only when the table has an FBILLNO column, not by the
        // entity's designed model type.
        MainEntityType type = columns.containsKey("FBILLNO") ? new BillEntityType(name, table)
                : new MainEntityType(name, table);
        addProperties(type, columns, "FID");
        Map<String, Object[]> entryColumns = columns(connection, table + "ENTRY");
        if (!entryColumns.isEmpty()) {
            DynamicObjectType entryType = new DynamicObjectType("entryentity", table + "ENTRY");
            entryColumns.remove("FID");
            entryColumns.remove("FSEQ");
            addProperties(entryType, entryColumns, "FENTRYID");
            type.addProperty(new DynamicCollectionProperty("entryentity", entryType));
        }
        return type;
    }

    private static void addProperties(DynamicObjectType type, Map<String, Object[]> columns, String idColumn) {
        for (Map.Entry<String, Object[]> column : columns.entrySet()) {
            String col = column.getKey();
            int sqlType = (Integer) column.getValue()[0];
            Object remarks = column.getValue()[1];
            String name = col.substring(1).toLowerCase();
            DynamicProperty property;
            if (col.equals(idColumn)) {
                property = new DynamicProperty("id", col);
            } else if ("basedata".equals(remarks)) {
                property = new BasedataProp(name.substring(0, name.length() - 2), col);
            } else if ("boolean".equals(remarks)) {
                property = new BooleanProp(name, col);
            } else if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
                property = new AmountProp(name, col);
            } else if (sqlType == Types.DATE) {
                property = new DateProp(name, col);
            } else if (sqlType == Types.TIMESTAMP) {
                property = new DateTimeProp(name, col);
            } else {
                property = new DynamicProperty(name, col);
            }
            type.addProperty(property);
        }
    }

    private static Map<String, Object[]> columns(Connection connection, String table) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        String escape = meta.getSearchStringEscape();
        Map<String, Object[]> columns = new LinkedHashMap<>();
        try (ResultSet rs = meta.getColumns(null, null, table.replace("_", escape + "_"), null)) {
            while (rs.next()) {
                columns.put(rs.getString("COLUMN_NAME"), new Object[]{rs.getInt("DATA_TYPE"), rs.getString("REMARKS")});
            }
        }
        return columns;
    }
}
