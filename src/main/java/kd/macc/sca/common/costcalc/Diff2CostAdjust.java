/*
 * Turns completion settlement difference bills into cost adjustment bills. The header copies
 * organization, cost account, period and currency, and each row copies material, cost object,
 * subelement and difference amount. All bills are saved in one call and audited afterwards when
 * requested.
 */
package kd.macc.sca.common.costcalc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 完工结算差异结转存货核算的成本调整单（cal_stdcostdiffbill）：每张差异单一张调整单，每条差异一行，
 * 行上的来源单号（srcbillnum）为差异单号。
 */
public class Diff2CostAdjust {

	/**
	 * 生成并保存成本调整单
	 * @param finishDiffBills 完工结算差异单
	 * @param autoAudit Y：保存后审核
	 * @return 已结转的完工结算差异单
	 */
	public DynamicObject[] calCostBillService(DynamicObject[] finishDiffBills, String autoAudit) {
		// finishDiffBills must not be null; an empty array leads to no save and is returned as is.
		List<DynamicObject> adjustBills = new ArrayList<>(finishDiffBills.length);
		for (DynamicObject diffBill : finishDiffBills) {
			DynamicObject adjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
			// The number is the difference bill's number with a CA- prefix, so FD001 becomes
			// CA-FD001; status A is the same code as BillBaseEnum's staged value.
			adjustBill.set("billno", "CA-" + diffBill.getString("billno"));
			adjustBill.set("billstatus", "A");
			adjustBill.set("calorg", diffBill.get("org"));
			adjustBill.set("costaccount", diffBill.get("costaccount"));
			adjustBill.set("period", diffBill.get("period"));
			adjustBill.set("currency", diffBill.get("currency"));
			DynamicObjectCollection entries = adjustBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject diffEntry : diffBill.getDynamicObjectCollection("entryentity")) {
				DynamicObject entry = entries.addNew();
				// 调整完工产品的存货成本
				entry.set("material", diffEntry.getDynamicObject("obj").get("material"));
				entry.set("costobject", diffEntry.get("obj"));
				entry.set("subelement", diffEntry.get("subelement"));
				entry.set("adjustamt", diffEntry.get("diff"));
				entry.set("srcbillnum", diffBill.getString("billno"));
			}
			adjustBills.add(adjustBill);
		}
		if (!adjustBills.isEmpty()) {
			DynamicObject[] bills = adjustBills.toArray(new DynamicObject[0]);
			SaveServiceHelper.save(bills);
			// Audit runs only for exactly Y; null or lowercase y saves without auditing.
			if ("Y".equals(autoAudit)) {
				OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", bills, OperateOption.create());
			}
		}
		// The input array itself is returned, whether or not any bill was built.
		return finishDiffBills;
	}
}
