/*
 * Date helpers built on Calendar in the JVM default time zone. They parse text by pattern, clamp a
 * date to the start or end of its day or month, shift a date by months, and count the months
 * between two dates. The month helpers start from beginOfDay, so their results carry a midnight
 * time.
 */
package kd.fi.evp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具
 */
public class DateFomatUtils {

    public static Date stringToDate(String text, String pattern) {
        try {
            // A new SimpleDateFormat is made on each call, so concurrent callers never share one,
            // since the class is not thread-safe. parse(String) ignores any text after a match.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // A text that does not match the pattern surfaces as KDBizException carrying the
            // parser's message.
            throw new KDBizException(e.getMessage());
        }
    }

    public static Date beginOfDay(Date date) {
        // Clears every field below the day, so the result is midnight of the same day in the
        // default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @return 当天23:59:59.999
     */
    public static Date endOfDay(Date date) {
        // Adds one day's milliseconds minus one to midnight: 00:00:00.000 becomes 23:59:59.999 of
        // the same day.
        return new Date(beginOfDay(date).getTime() + 24L * 60 * 60 * 1000 - 1);
    }

    /**
     * @return 所在月第一天
     */
    public static Date getFirstMonthDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginOfDay(date));
        // The time was already cleared by beginOfDay, so the result is midnight on day 1.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * @return 上月第一天
     */
    public static Date getLastMonthdate() {
        // Shifts today back one month first, then takes the first day of that month. From March 31
        // the shift gives February 28 (in a non-leap year) and the result is February 1.
        return getFirstMonthDay(offsetMonth(new Date(), -1));
    }

    /**
     * @return 所在月最后一天
     */
    public static Date getLastMonthDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginOfDay(date));
        // getActualMaximum gives the real length of the month, for example 28 for February in a
        // non-leap year and 31 for March.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static Date offsetMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add clamps the day when the target month is shorter: January 31 plus one month
        // gives the last day of February.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * 相差月数，结束早于开始时为负
     *
     * @param isReset 是否只比较年月；否则不满一月的部分不计
     */
    public static int betweenMonth(Date beginDate, Date endDate, boolean isReset) {
        Calendar begin = Calendar.getInstance();
        begin.setTime(beginDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        // Raw difference in year and month only. From January 20 to March 10 of the same year this
        // gives 2.
        int months = (end.get(Calendar.YEAR) - begin.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - begin.get(Calendar.MONTH);
        if (!isReset) {
            int dayDiff = end.get(Calendar.DAY_OF_MONTH) - begin.get(Calendar.DAY_OF_MONTH);
            // Without reset, an unfinished last month is not counted. In that example the day
            // difference is 10 - 20 = -10, so 2 becomes 1.
            if (months > 0 && dayDiff < 0) {
                months--;
            } else if (months < 0 && dayDiff > 0) {
                months++;
            }
        }
        return months;
    }
}
