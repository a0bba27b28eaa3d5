/*
 * Resets the status on the links between cost objects and cost accounts for a batch of cost
 * confirmations. It runs one update per confirmation, filtered to that confirmation's cost account
 * and to the product ids taken from the calculation result info. A confirmation is skipped when
 * its cost object is still confirmed elsewhere in the same account.
 */
package kd.macc.sca.opplugin.calc;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 成本确认的辅助处理角色-成本核算对象与核算账簿的关联（cad_costobject2account）：按账簿记录核算对象是否已结算。
 */
public class CostConfirm_Object2Account {

	/**
	 * @param stillConfirmed 核算账簿 -> 在其他成本确认单中仍为已确认的核算对象，其关联状态不变；可为null
	 */
	public void updateStatus(DynamicObject[] costConfirms, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo,
			String status, Map<Long, Set<Long>> stillConfirmed) {
		for (DynamicObject costConfirm : costConfirms) {
			long costAccountId = costConfirm.getLong("costaccount.id");
			Set<Long> confirmed = stillConfirmed == null ? null : stillConfirmed.get(costAccountId);
			// A null map, or a map with no entry for this account, means nothing is skipped.
			if (confirmed != null && confirmed.contains(costConfirm.getLong("costobject.id"))) {
				continue;
			}
			QFilter filter = new QFilter("costaccount", "=", costAccountId).and("costobject", "in",
					CostConfirm_Object.getProductIds(costConfirm, mainJoinSideCalcResultInfo));
			CostConfirm_Object.updateStatus("cad_costobject2account", filter, status);
		}
	}
}
