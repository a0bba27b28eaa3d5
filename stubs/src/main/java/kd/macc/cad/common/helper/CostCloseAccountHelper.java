// Stand-in for the sibling costing app's close-account helper: whether inventory closing (cal_closeaccounttable) has reached a period's end.
package kd.macc.cad.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CostCloseAccountHelper {
    private CostCloseAccountHelper() {
    }

    /**
     * Whether the production org (the owner of the close records) has closed through the period: a leaf close
     * record whose close date is on or after the period's last day.
     */
    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (dates == null) {
            return false;
        }
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTime(dates[1]);
        lastDay.set(Calendar.HOUR_OF_DAY, 0);
        lastDay.set(Calendar.MINUTE, 0);
        lastDay.set(Calendar.SECOND, 0);
        lastDay.set(Calendar.MILLISECOND, 0);
        QFilter filter = new QFilter("owner", "=", manuOrgId).and("isleaf", "=", Boolean.TRUE);
        for (DynamicObject close : QueryServiceHelper.query("cal_closeaccounttable", "closedate", filter.toArray())) {
            if (close.getDate("closedate") != null && !close.getDate("closedate").before(lastDay.getTime())) {
                return true;
            }
        }
        return false;
    }
}
