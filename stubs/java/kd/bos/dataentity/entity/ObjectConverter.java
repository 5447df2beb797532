/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.dataentity.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDException;

public class ObjectConverter {

    /**
     * Only Date is a target here: from a Date, epoch millis or "yyyy-MM-dd[ HH:mm:ss]" text.
     */
    public static Object convert(Object value, Class<?> type, boolean throwOnFail) {
        if (value == null || value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
