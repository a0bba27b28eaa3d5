/*
 * Reads the product snapshot of cost objects from standard-cost calculation results and checks
 * whether a product type finished output. One query covers both the current and the previous
 * period. Rows are merged per cost object and product so that current-period values win.
 * isContainsProductFacted then scans one cost object's products for a non-zero finished quantity
 * of the given type.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 标准成本核算辅助
 */
public class ScaCalcHelper {

	private ScaCalcHelper() {
	}

	/**
	 * 主联副产品快照：核算结果的出库汇总行（caltype 5）记录了核算对象的每个产品、产品类型、完工数量和权重。
	 * 产品取本期与上期核算结果中出现过的；完工数量与权重以本期为准，只在上期出现的产品本期完工数量为0。
	 * @return 核算对象id -> (产品id -> 产品快照)
	 */
	public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(long orgId, long costAccountId,
			long periodId, long prePeriodId, Set<Long> costObjectIds) {
		// Both periods are queried together. The merge below tells them apart by the period field,
		// not by row order.
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId),
				new QFilter("period", "in", new Long[] { periodId, prePeriodId }),
				new QFilter("costobject", "in", costObjectIds), new QFilter("entryentity.caltype", "=", "5") };
		String fields = "costobject,period,entryentity.obj obj,entryentity.producttype producttype,"
				+ "entryentity.pdcompqty pdcompqty,entryentity.weight weight";
		// The map is keyed by cost object id, and each value maps product id to its snapshot.
		Map<Long, Map<Long, CalcResultObjectInfo>> result = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("sca_calcresult", fields, filters)) {
			Map<Long, CalcResultObjectInfo> infos = result.computeIfAbsent(row.getLong("costobject"), k -> new HashMap<>(4));
			long obj = row.getLong("obj");
			boolean current = row.getLong("period") == periodId;
			// A current-period row always overwrites, and a previous-period row only fills a gap.
			// If product A is in both periods, the current row wins whichever comes first. If
			// product B is only in the previous period, it keeps the previous type and weight with
			// quantity 0.
			if (current || !infos.containsKey(obj)) {
				infos.put(obj, new CalcResultObjectInfo(obj, row.getString("producttype"),
						current ? row.getBigDecimal("pdcompqty") : BigDecimal.ZERO, row.getBigDecimal("weight")));
			}
		}
		return result;
	}

	/**
	 * 是否有该产品类型的产品本期完工
	 */
	public static boolean isContainsProductFacted(Map<Long, CalcResultObjectInfo> objectInfoMap, String productType) {
		for (CalcResultObjectInfo info : objectInfoMap.values()) {
			// productType is the receiver of equals, so it must not be null. A negative quantity
			// also counts, because only zero is excluded.
			if (productType.equals(info.getProductType()) && info.getFinishQty().compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}
}
