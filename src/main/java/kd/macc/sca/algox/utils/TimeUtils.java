/*
 * Small date and time helpers. They format a date with a pattern, turn a count of seconds into
 * localized hours, minutes and seconds text, and cut a date back to midnight of its day.
 */
package kd.macc.sca.algox.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 时间工具：日期格式化、耗时（秒）显示、当天零点
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static String formatDate(Date date, String pattern) {
        // A null date returns null. Each call creates its own SimpleDateFormat, so no formatter is
        // shared between threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 耗时显示，例如 3725 秒为“1小时2分5秒”，45 秒为“45秒”。
     */
    public static String formatSecondToTime(long seconds) {
        // Worked example for 3725 seconds: hours = 1, minutes = 3725 % 3600 / 60 = 125 / 60 = 2,
        // seconds = 3725 % 60 = 5.
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(ResManager.loadKDString("小时", "TimeUtils_0", "macc-sca-algox"));
        }
        // Minutes are shown whenever hours are, so 3605 seconds gives 1 hour 0 minutes 5 seconds.
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append(ResManager.loadKDString("分", "TimeUtils_1", "macc-sca-algox"));
        }
        // Seconds are always appended, so 0 gives "0秒".
        return text.append(seconds % 60).append(ResManager.loadKDString("秒", "TimeUtils_2", "macc-sca-algox")).toString();
    }

    public static Date getDayStartTime(Date date) {
        // The calendar uses the JVM default time zone and locale, so midnight is local midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
