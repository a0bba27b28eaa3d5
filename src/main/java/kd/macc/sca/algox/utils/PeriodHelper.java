/*
 * Finds neighbouring accounting periods and the current period of a cost account. The previous and
 * next period come from one shared query. It takes the periods of the same period type whose begin
 * date lies before or after the given period, sorts them by begin date and keeps the first row.
 * The current period is read from the inventory system-control entity for the organization and
 * account, then loaded as a full period object.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间辅助：上期、下期（同一期间类型中按开始日期相邻的期间）及核算账簿的当前期间
 */
public class PeriodHelper {

	private PeriodHelper() {
	}

	/** 上一期间id，没有时为0 */
	public static long getPrePeriodId(long periodId) {
		// Descending order on an earlier begin date makes the first row the closest earlier
		// period.
		return getNearPeriodId(periodId, "<", "begindate desc");
	}

	/** 下一期间id，没有时为0 */
	public static long getNextPeriodId(long periodId) {
		// Ascending order on a later begin date makes the first row the closest later period.
		return getNearPeriodId(periodId, ">", "begindate asc");
	}

	private static long getNearPeriodId(long periodId, String compareOp, String orderBy) {
		// An unknown period id returns 0, which callers see as "no neighbour".
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
		if (period == null) {
			return 0L;
		}
		// Limiting to the same period type keeps periods of other calendars out of the comparison.
		QFilter[] filters = new QFilter[] { new QFilter("periodtype", "=", period.getLong("periodtype.id")),
				new QFilter("begindate", compareOp, period.getDate("begindate")) };
		// The row limit of 1 together with the ordering returns only the adjacent period.
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filters, orderBy, 1);
		return periods.isEmpty() ? 0L : periods.get(0).getLong("id");
	}

	/** 组织下核算账簿的当前期间（存货核算系统控制），没有时为null */
	public static DynamicObject getCurrentPeriod(long orgId, long costAccountId) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId),
				new QFilter("entry.costaccount", "=", costAccountId) };
		DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", filters);
		// The current period id from the control entry is loaded through the cache as a full
		// bd_period object.
		return sysCtrl == null ? null : BusinessDataServiceHelper.loadSingleFromCache(sysCtrl.getLong("currentperiod"), "bd_period");
	}
}
