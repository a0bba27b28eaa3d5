// Stand-in for the sibling costing app's period helper: periods (bd_period) and current periods read from the store.
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class PeriodHelper {
    private PeriodHelper() {
    }

    /** The begin and end dates of a period, or null when there is no such period. */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = periodId == null ? null : Store.get().find("bd_period", periodId);
        if (period == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }
}
