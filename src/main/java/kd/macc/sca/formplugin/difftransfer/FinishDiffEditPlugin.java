/*
 * After binding, clears the changed flag and shows the "manuorg" field only when the bound "org"
 * is set and enabled for multiple factories. After the "rd_trackdown" operation, it queries
 * "cal_stdcostdiffbill" for records whose entry source bill number equals this bill's number. It
 * then opens them through DiffTransferCommon.showBillByPkId.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 完工结转入库差异
 *
 */
public class FinishDiffEditPlugin extends BaseOrgAndCostAccountListPlugin {

	private static final String BAR_TRACKDOWN = "bar_trackdown";
	private static final String RD_TRACKDOWN = "rd_trackdown";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getModel().setDataChanged(false);
		changManuorgStatus();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		switch (afterDoOperationEventArgs.getOperateKey()){
			case RD_TRACKDOWN:
				trackdown();
				break;
			default:
				break;
		}
	}

	/**
	 * Here only the bill number filters the query, whereas the list form also filters by org and
	 * cost account. The same filter list goes to showBillByPkId along with the found ids, and no
	 * match shows a tip and opens nothing.
	 */
	private void trackdown() {
		String billno = (String) getModel().getValue("billno");
		List<QFilter> qfList = new ArrayList<>();
		qfList.add(new QFilter("entryentity.srcbillnum","=",billno));
		DynamicObjectCollection costAdjusts = QueryServiceHelper.query("cal_stdcostdiffbill", "id",qfList.toArray(new QFilter[0]));
		if (costAdjusts == null || costAdjusts.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("没有下查的单据。", "FinishDiffEditPlugin_0", "macc-sca-form", new Object[0]));
			return;
		}
		Set<Long> pkIds = new HashSet<>();
		costAdjusts.forEach(t -> pkIds.add(t.getLong("id")));
		DiffTransferCommon.showBillByPkId(this.getView(), "cal_stdcostdiffbill", pkIds, qfList);
	}

	private void changManuorgStatus(){
		DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
		if (accountorg!=null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
			this.getView().setVisible(true, new String[]{"manuorg"});
		} else {
			this.getView().setVisible(false, new String[]{"manuorg"});
		}
	}

}
