/*
 * Finds, for a batch of cost confirmations, the finish difference bills whose srcbill points to
 * them. It also finds the standard cost difference bills whose entry srcbillnum matches those
 * difference bills' numbers. Everything is kept in instance maps that the getters return directly.
 * search must run before any getter or getCostConfirmIdByCostAdjustId, and repeated calls add to
 * the same maps rather than resetting them.
 */
package kd.macc.sca.opplugin.calc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查找成本确认单生成的完工结算差异单（来源单 srcbill）及由差异单结转的成本调整单（分录来源单号 srcbillnum）。
 */
public class FinishDiffBillSearcher {
	/** 成本确认单id -> 成本确认单 */
	private final Map<Long, DynamicObject> costConfirms = new HashMap<>(16);
	/** 成本确认单id -> 完工结算差异单id */
	private final Map<Long, Set<Long>> costConfirm2FinishDiff = new HashMap<>(16);
	/** 完工结算差异单id -> 差异单（id,billno,vouchernum,srcbill） */
	private final Map<Long, DynamicObject> finishDiffs = new HashMap<>(16);
	/** 完工结算差异单id -> 成本调整单id */
	private final Map<Long, Set<Long>> finishDiff2CostAdjust = new HashMap<>(16);
	/** 成本调整单id -> 调整单（id,billno,billstatus） */
	private final Map<Long, DynamicObject> costAdjusts = new HashMap<>(16);

	public void search(DynamicObject[] dataEntities) {
		for (DynamicObject costConfirm : dataEntities) {
			// The cast relies on the confirmations having Long primary keys.
			costConfirms.put((Long) costConfirm.getPkValue(), costConfirm);
		}
		QFilter diffFilter = new QFilter("srcbill", "in", costConfirms.keySet());
		Map<String, Long> billNo2FinishDiff = new HashMap<>(16);
		for (DynamicObject diffBill : QueryServiceHelper.query("sca_finishdiffbill", "id,billno,vouchernum,srcbill",
				new QFilter[] { diffFilter })) {
			long id = diffBill.getLong("id");
			finishDiffs.put(id, diffBill);
			// One confirmation can own several difference bills, so the ids are grouped in a set.
			costConfirm2FinishDiff.computeIfAbsent(diffBill.getLong("srcbill"), k -> new HashSet<>()).add(id);
			// Bill numbers are the only link to adjustments; when two rows share a number, the
			// last one read is kept.
			billNo2FinishDiff.put(diffBill.getString("billno"), id);
		}
		// Without difference bills there is nothing to match, so the second query is skipped.
		if (billNo2FinishDiff.isEmpty()) {
			return;
		}
		QFilter adjustFilter = new QFilter("entryentity.srcbillnum", "in", billNo2FinishDiff.keySet());
		// The query returns one row per adjustment entry, so an adjustment with several matching
		// entries appears repeatedly; the set and the map absorb the repeats.
		for (DynamicObject adjust : QueryServiceHelper.query("cal_stdcostdiffbill",
				"id,billno,billstatus,entryentity.srcbillnum srcbillnum", new QFilter[] { adjustFilter })) {
			Long finishDiffId = billNo2FinishDiff.get(adjust.getString("srcbillnum"));
			if (finishDiffId != null) {
				long id = adjust.getLong("id");
				finishDiff2CostAdjust.computeIfAbsent(finishDiffId, k -> new HashSet<>()).add(id);
				costAdjusts.put(id, adjust);
			}
		}
	}

	/** 结转出该成本调整单的成本确认单 */
	public Set<Long> getCostConfirmIdByCostAdjustId(Long costAdjustId) {
		// Walks from each confirmation through its difference bills to their adjustments. It
		// returns an empty set when search did not find the adjustment.
		Set<Long> costConfirmIds = new HashSet<>();
		for (Map.Entry<Long, Set<Long>> entry : costConfirm2FinishDiff.entrySet()) {
			for (Long finishDiffId : entry.getValue()) {
				Set<Long> adjustIds = finishDiff2CostAdjust.get(finishDiffId);
				if (adjustIds != null && adjustIds.contains(costAdjustId)) {
					costConfirmIds.add(entry.getKey());
				}
			}
		}
		return costConfirmIds;
	}

	public Map<Long, DynamicObject> getCostConfirms() {
		return costConfirms;
	}

	public Map<Long, Set<Long>> getCostConfirm2FinishDiff() {
		return costConfirm2FinishDiff;
	}

	public Map<Long, DynamicObject> getFinishDiffs() {
		return finishDiffs;
	}

	public Map<Long, Set<Long>> getFinishDiff2CostAdjust() {
		return finishDiff2CostAdjust;
	}

	public Map<Long, DynamicObject> getCostAdjusts() {
		return costAdjusts;
	}
}
