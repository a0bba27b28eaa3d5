/*
 * Builds unsaved finish difference bills from cost confirmations. For each confirmation it loads
 * the calculation result named by its srcbill and copies the qualifying result rows into new
 * entries. Only when at least one entry was copied does it fill the header from the confirmation
 * and keep the bill. Callers should load confirmations with the fields from
 * getCostConfirmSelectFields, since build reads exactly those header fields plus billno and
 * srcbill.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 完工结算差异单（sca_finishdiffbill）生成器：按成本确认单的核算结果，取（主联产品分摊后的）汇总行和对象出库行中
 * 有差异的明细（数据类型2）生成差异分录；没有差异的成本确认单不生成。
 */
public class FinishDiffBillBuilder {
	private static final String[] HEAD_FIELDS = { "org", "costaccount", "period", "currency", "costcenter", "costobject" };
	private static final String[] ENTRY_FIELDS = { "obj", "producttype", "element", "subelement", "material", "difftype",
			"diff", "diffqty" };

	/**
	 * 生成时读取的成本确认单字段
	 */
	public List<String> getCostConfirmSelectFields() {
		List<String> fields = new ArrayList<>(Arrays.asList(HEAD_FIELDS));
		fields.add("billno");
		fields.add("srcbill");
		return fields;
	}

	/**
	 * 生成完工结算差异单（未保存）
	 */
	public List<DynamicObject> build(DynamicObject[] costConfirms) {
		List<DynamicObject> bills = new ArrayList<>(costConfirms.length);
		for (DynamicObject costConfirm : costConfirms) {
			DynamicObject calcResult = BusinessDataServiceHelper.loadSingle(costConfirm.get("srcbill"), "sca_calcresult");
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill");
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : calcResult.getDynamicObjectCollection("entryentity")) {
				String calType = row.getString("caltype");
				// A row counts as differing when either the amount or the quantity difference is
				// nonzero, e.g. diff 0 with diffqty 1.5 is kept.
				boolean hasDiff = row.getBigDecimal("diff").signum() != 0 || row.getBigDecimal("diffqty").signum() != 0;
				// Rows must be of calc type 3 or 4 and of data type 2; all other rows are ignored
				// even when they carry a difference.
				if (("3".equals(calType) || "4".equals(calType)) && "2".equals(row.getString("datatype")) && hasDiff) {
					DynamicObject entry = entries.addNew();
					for (String field : ENTRY_FIELDS) {
						entry.set(field, row.get(field));
					}
				}
			}
			// A confirmation whose result has no qualifying row produces no bill, so the returned
			// list can be shorter than the input or empty.
			if (entries.isEmpty()) {
				continue;
			}
			for (String field : HEAD_FIELDS) {
				bill.set(field, costConfirm.get(field));
			}
			// The number is derived from the confirmation, e.g. CC-001 gives FD-CC-001; the
			// searcher later matches adjustment entries to these numbers through srcbillnum.
			bill.set("billno", "FD-" + costConfirm.getString("billno"));
			bill.set("billstatus", "C");
			// 来源成本确认单
			bill.set("srcbill", costConfirm.getPkValue());
			bills.add(bill);
		}
		return bills;
	}
}
