/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * A row, by field name or column label, ignoring case.
 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        if (value == null || value instanceof Number) {
            return value == null ? null : ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String field) {
        Object value = values.get(field);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    public Date getDate(String field) {
        return (Date) values.get(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) values.get(field);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
