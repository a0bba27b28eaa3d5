// Stand-in for the sibling costing app's period helper: periods (bd_period) and current periods read from the store.
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    /** The enabled system-control entry of a cost account (cal_sysctrlentity): its current and start periods. */
    public static DynamicObject getCurrentPeriodAndEnAblePeriod(Long costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId).and("entry.isenabled", "=", Boolean.TRUE);
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod,entry.startperiod startperiod",
            filter.toArray());
        if (row == null) {
            return null;
        }
        DynamicObject out = new DynamicObject(new DynamicObjectType("cal_sysctrlentity"));
        out.set("currentperiod", Store.get().find("bd_period", row.get("currentperiod")));
        out.set("startperiod", Store.get().find("bd_period", row.get("startperiod")));
        return out;
    }

    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject periods = getCurrentPeriodAndEnAblePeriod(costAccountId);
        return periods == null ? null : periods.getDynamicObject("currentperiod");
    }

    /** The period of the same type that ends last before the given one begins. */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        DynamicObject period = periodId == null ? null : Store.get().find("bd_period", periodId);
        if (period == null) {
            return null;
        }
        DynamicObject previous = null;
        for (DynamicObject p : Store.get().all("bd_period")) {
            if (Values.same(p.get("periodtype"), period.get("periodtype")) && p.getDate("enddate") != null
                && p.getDate("enddate").before(period.getDate("begindate"))
                && (previous == null || p.getDate("enddate").after(previous.getDate("enddate")))) {
                previous = p;
            }
        }
        return previous;
    }
}
