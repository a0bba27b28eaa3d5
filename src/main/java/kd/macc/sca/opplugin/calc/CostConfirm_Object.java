/*
 * Sets bizstatus on cost objects tied to cost confirmation bills. The instance updateStatus
 * gathers each bill's cost object plus its product ids from the snapshot map, skipping bills whose
 * cost object is still confirmed elsewhere. The static updateStatus then loads the matching rows,
 * sets the status and saves them all in one call. Both static helpers are also used by
 * CostConfirm_ChangeRecord.
 */
package kd.macc.sca.opplugin.calc;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 成本确认的辅助处理角色-成本核算对象：确认后核算对象及其联副产品为已结算（B），反确认后回到未结算（A）。
 */
public class CostConfirm_Object {

	/**
	 * @param costConfirms 成本确认单
	 * @param mainJoinSideCalcResultInfo 核算对象 -> 产品快照
	 * @param status 业务状态
	 * @param stillConfirmed 在其他成本确认单中仍为已确认的核算对象，其产品状态不变；可为null
	 */
	public void updateStatus(DynamicObject[] costConfirms, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo,
			String status, Set<Long> stillConfirmed) {
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject costConfirm : costConfirms) {
			// The skip is decided by the bill's own cost object id and drops its products too; for
			// example, object 5 in stillConfirmed leaves 5 and all of its snapshot products
			// unchanged.
			if (stillConfirmed == null || !stillConfirmed.contains(costConfirm.getLong("costobject.id"))) {
				ids.addAll(getProductIds(costConfirm, mainJoinSideCalcResultInfo));
			}
		}
		updateStatus("cad_costobject", new QFilter("id", "in", ids), status);
	}

	/**
	 * 成本确认单的核算对象及其快照中的产品
	 */
	static Set<Long> getProductIds(DynamicObject costConfirm, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo) {
		Set<Long> ids = new HashSet<>(4);
		long costObjectId = costConfirm.getLong("costobject.id");
		ids.add(costObjectId);
		// A cost object with no entry in the snapshot map contributes only its own id.
		Map<Long, CalcResultObjectInfo> infos = mainJoinSideCalcResultInfo.get(costObjectId);
		if (infos != null) {
			ids.addAll(infos.keySet());
		}
		return ids;
	}

	static void updateStatus(String entity, QFilter filter, String status) {
		// Loads only id and bizstatus, which is enough to set and save the status; an id set that
		// matches nothing loads and saves no rows.
		DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id,bizstatus", new QFilter[] { filter });
		for (DynamicObject obj : objs) {
			obj.set("bizstatus", status);
		}
		SaveServiceHelper.save(objs);
	}
}
