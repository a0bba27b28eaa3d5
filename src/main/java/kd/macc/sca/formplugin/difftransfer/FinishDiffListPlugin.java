/*
 * List form for these bills. Opened bills always show in view status. The list query gets the base
 * class's manufacturing-org filter, when one exists, plus a fixed sort. The "rd_trackdown"
 * operation searches "cal_stdcostdiffbill" for records whose entry source bill number is among the
 * selected rows' bill numbers, scoped by the org and cost account held in the page cache.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 完工结转入库差异
 * 
 */
public class FinishDiffListPlugin extends BaseOrgAndCostAccountListPlugin {

	private static final String BAR_TRACKDOWN = "bar_trackdown";
	private static final String RD_TRACKDOWN = "rd_trackdown";

	/**
	 * The entity name is read from the list model rather than fixed, so it follows whichever bill
	 * entity this list displays.
	 */
	@Override
	protected String getBillEntityId() {
		return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{BAR_TRACKDOWN});
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
		e.getParameter().setStatus(OperationStatus.VIEW);
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		switch (afterDoOperationEventArgs.getOperateKey()){
			case RD_TRACKDOWN:
				trackDown();
				break;
			default:
				break;
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter manuOrgQFilter = getManuOrgQFilter();
		if (manuOrgQFilter!=null) {
			e.getQFilters().add(manuOrgQFilter);
		}
		// Sorts by bill number descending, then by diff type and sub-element number ascending,
		// which keeps a bill's entry rows together.
		e.setOrderBy("billno desc,entryentity.difftype asc,entryentity.subelement.number asc");
	}

	private void trackDown() {
		// The cache holds a JSON list of org ids, and only the first is used: "[101,202]" gives
		// orgId 101. A missing or empty list leaves orgId at 0 for the check below.
		String acctOrg = getPageCache().get(ORG_FIELD);
		Long orgId = 0L;
		if (!StringUtils.isEmpty(acctOrg)) {
			List<Object> orgList = SerializationUtils.fromJsonString(acctOrg, List.class);
			if (orgList != null && !orgList.isEmpty()) {
				orgId = Long.parseLong(orgList.get(0).toString());
			}
		}
		if (CadEmptyUtils.isEmpty(orgId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请确认核算组织。", "FinishDiffListPlugin_0", "macc-sca-form", new Object[0]));
			return;
		}
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (CadEmptyUtils.isEmpty(selectedRows)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要下查的数据。", "FinishDiffListPlugin_1", "macc-sca-form", new Object[0]));
			return;
		}
		List<QFilter> qfList = new ArrayList<>();
		// The filter is always restricted to the accounting org. Cost account is added only when
		// one is cached under "costaccount".
		qfList.add(new QFilter("calorg", "=", orgId));
		String costaccountId = getPageCache().get("costaccount");
		if (StringUtils.isNotEmpty(costaccountId)) {
			qfList.add(new QFilter("costaccount", "=", Long.parseLong(costaccountId)));
		}
		// Several selected rows can share one bill number, so the set keeps each number once
		// before it becomes the "in" filter.
		Set<String> billNos = new HashSet<>();
		selectedRows.forEach(p -> billNos.add(p.getBillNo()));
		qfList.add(new QFilter("entryentity.srcbillnum","in",billNos));
		DynamicObjectCollection costAdjusts = QueryServiceHelper.query("cal_stdcostdiffbill", "id",qfList.toArray(new QFilter[0]));
		if (costAdjusts == null || costAdjusts.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("没有下查的单据。", "FinishDiffListPlugin_2", "macc-sca-form", new Object[0]));
			return;
		}
		Set<Long> pkIds = new HashSet<>();
		costAdjusts.forEach(t -> pkIds.add(t.getLong("id")));
		// The whole filter list, with its org and cost-account parts, is passed along with the ids
		// to showBillByPkId.
		DiffTransferCommon.showBillByPkId(this.getView(), "cal_stdcostdiffbill", pkIds, qfList);
	}

}
