/*
 * Sets the business status of change records for the cost objects of the given bills and their
 * snapshot products, using CostConfirm_Object to collect the ids and save the rows.
 */
package kd.macc.sca.opplugin.calc;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 成本确认的辅助处理角色-核算对象变更记录（cad_changerecord）：确认后核算对象及其联副产品的变更记录为已结算（B），反确认后为未结算（A）。
 */
public class CostConfirm_ChangeRecord {

	public void updateStatus(DynamicObject[] costConfirms, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo,
			String status) {
		// The set merges ids shared by several bills; unlike CostConfirm_Object, no cost object is
		// skipped here.
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject costConfirm : costConfirms) {
			ids.addAll(CostConfirm_Object.getProductIds(costConfirm, mainJoinSideCalcResultInfo));
		}
		CostConfirm_Object.updateStatus("cad_changerecord", new QFilter("costobject", "in", ids), status);
	}
}
