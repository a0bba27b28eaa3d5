// Stand-in for the sibling costing app's date utilities: a date shifted by a number of days.
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    /** The date moved by the given days (negative = earlier), e.g. -7 gives a week before. */
    public static Date getLastSeveralDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
