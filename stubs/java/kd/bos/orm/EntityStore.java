/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Reads, saves and deletes entities in their tables, in the current transaction.
 */
public class EntityStore {

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new KDException("no entity " + entity);
        }
        return type;
    }

    public static String column(DynamicObjectType type, String property) {
        DynamicProperty prop = type.getProperty(property);
        if (prop == null || prop.getColumn() == null) {
            throw new KDException(type.getName() + " has no property " + property);
        }
        return prop.getColumn();
    }

    /**
     * @param fields comma-separated properties, or null for all with the entry rows
     * @param top    the most rows, or -1 for all
     */
    public static List<DynamicObject> select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        List<DynamicProperty> props = new ArrayList<>();
        if (fields == null) {
            type.getProperties().stream().filter(p -> p.getColumn() != null).forEach(props::add);
        } else {
            for (String field : fields.split(",")) {
                column(type, field.trim());
                props.add(type.getProperty(field.trim()));
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(props.stream().map(DynamicProperty::getColumn).collect(Collectors.joining(", ")))
                .append(" FROM ").append(type.getTable()).append(where(type, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> orders = new ArrayList<>();
            for (String order : orderBy.split(",")) {
                String[] words = order.trim().split("\\s+");
                orders.add(column(type, words[0]) + (words.length > 1 ? " " + words[1] : ""));
            }
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        if (top >= 0) {
            sql.append(" LIMIT ").append(top);
        }
        return DB.call(connection -> {
            List<DynamicObject> objects = new ArrayList<>();
            for (Map<String, Object> row : DB.rows(connection, sql.toString(), params)) {
                DynamicObject object = toObject(type, props, row);
                objects.add(object);
                if (fields == null) {
                    loadEntries(connection, type, object);
                }
            }
            return objects;
        });
    }

    public static DataSet dataSet(String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : select(entity, fields, filters, orderBy, -1)) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String field : fields.split(",")) {
                values.put(field.trim(), object.get(field.trim()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    /**
     * Inserts each object, or updates it when its id is stored, and replaces its entry rows. An
     * object whose statement fails is reported and keeps id 0; the others stay saved.
     */
    public static OperationResult save(String entity, DynamicObject[] objects) {
        MainEntityType type = type(entity);
        OperationResult result = new OperationResult();
        DB.call(connection -> {
            for (DynamicObject object : objects) {
                long id = object.getLong("id");
                boolean stored = id != 0 && !DB.rows(connection, "SELECT FID FROM " + type.getTable() + " WHERE FID = ?",
                        Collections.singletonList(id)).isEmpty();
                if (id == 0) {
                    id = DB.nextId(connection);
                }
                Savepoint savepoint = connection.setSavepoint();
                try {
                    write(connection, type, object, id, "FID", stored ? null : new ArrayList<>());
                    object.set("id", id);
                    result.addSuccessPkId(id);
                } catch (SQLException e) {
                    connection.rollback(savepoint);
                    Object title = type.getProperty("billno") != null && object.get("billno") != null
                            ? object.get("billno") : id;
                    result.addErrorInfo(id, title.toString(), e.getMessage());
                }
            }
            return null;
        });
        return result;
    }

    /**
     * Deletes the rows and their entry rows.
     */
    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = type(entity);
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, params);
        return DB.call(connection -> {
            for (DynamicProperty property : type.getProperties()) {
                if (property instanceof DynamicCollectionProperty) {
                    DB.update(connection, "DELETE FROM " + ((DynamicCollectionProperty) property).getItemType().getTable()
                            + " WHERE FID IN (SELECT FID FROM " + type.getTable() + where + ")", params);
                }
            }
            return DB.update(connection, "DELETE FROM " + type.getTable() + where, params);
        });
    }

    private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                conditions.add(filter.toSql(type, params));
            }
        }
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private static DynamicObject toObject(DynamicObjectType type, List<DynamicProperty> props, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (DynamicProperty property : props) {
            Object value = row.get(property.getColumn());
            if (property instanceof BooleanProp && value != null) {
                value = "1".equals(value.toString());
            }
            object.set(property.getName(), value);
        }
        return object;
    }

    private static void loadEntries(Connection connection, DynamicObjectType type, DynamicObject object)
            throws SQLException {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType entryType = ((DynamicCollectionProperty) property).getItemType();
                List<DynamicProperty> props = new ArrayList<>(entryType.getProperties());
                for (Map<String, Object> row : DB.rows(connection, "SELECT * FROM " + entryType.getTable()
                        + " WHERE FID = ? ORDER BY FSEQ", Collections.singletonList(object.getLong("id")))) {
                    object.getDynamicObjectCollection(property.getName()).add(toObject(entryType, props, row));
                }
            }
        }
    }

    /**
     * Writes the object's values that are not null: an update when insertColumns is null, else an
     * insert that starts with insertColumns; then its entry rows in place of the stored ones.
     */
    private static void write(Connection connection, DynamicObjectType type, DynamicObject object, long id,
                              String idColumn, List<Object[]> insertColumns) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (insertColumns != null) {
            for (Object[] column : insertColumns) {
                columns.add((String) column[0]);
                params.add(column[1]);
            }
            columns.add(idColumn);
            params.add(id);
        }
        for (DynamicProperty property : type.getProperties()) {
            Object value = property.getColumn() == null || "id".equals(property.getName()) ? null
                    : object.get(property.getName());
            if (value != null) {
                columns.add(property.getColumn());
                params.add(value);
            }
        }
        if (insertColumns != null) {
            DB.update(connection, "INSERT INTO " + type.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", params);
        } else if (!columns.isEmpty()) {
            params.add(id);
            DB.update(connection, "UPDATE " + type.getTable() + " SET " + String.join(" = ?, ", columns)
                    + " = ? WHERE FID = ?", params);
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType entryType = ((DynamicCollectionProperty) property).getItemType();
                DB.update(connection, "DELETE FROM " + entryType.getTable() + " WHERE FID = ?",
                        Collections.singletonList(id));
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    long entryId = row.getLong("id") != 0 ? row.getLong("id") : DB.nextId(connection);
                    List<Object[]> parent = new ArrayList<>();
                    parent.add(new Object[]{"FID", id});
                    parent.add(new Object[]{"FSEQ", seq++});
                    write(connection, entryType, row, entryId, "FENTRYID", parent);
                    row.set("id", entryId);
                }
            }
        }
    }
}
