/*
 * Runs the confirm and unconfirm operations of the cost confirmation list, and opens a detail
 * report when a row's hyperlink is clicked. Before either operation, a check queries
 * sca_costconfirm and related data. If a warning is needed, the run is cancelled and a Yes/No
 * prompt is shown. On Yes, confirmCallBack sets a page-cache flag and invokes the same operation
 * again. The flag lets that second run skip the checks once, and afterDoOperation refreshes the
 * list after a successful run.
 */
package kd.macc.sca.formplugin.calc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class CostConfirmListPlugin extends BaseOrgAndCostAccountListPlugin {
	protected static final Log logger = LogFactory.getLog(CostConfirmListPlugin.class);
	private static final String OP_KEY_CONFIRM = "op_confirm";
	private static final String OP_KEY_UNCONFIRM = "op_unconfirm";
	/**
	 * Page-cache key that holds "true" between a Yes answer and the re-invoked operation.
	 * beforeDoOperation resets it to "false", so only that one re-run skips the checks.
	 */
	private static final String TIP_CONFIRM_KEY = "tipconfirm";

	@Override
	public void setFilter(SetFilterEvent e) {
		// Sorts with the newest period first, then by organization, cost account, cost center and
		// cost object numbers. Only the sort order is set here; no filter is added.
		e.setOrderBy("period.number DESC, org.number ASC, costaccount.number ASC, costcenter.number ASC, costobject.billno ASC");
	}

	@Override
	protected String getBillEntityId() {
		// Takes the entity name from the list model's data entity type, so the base class works
		// with whatever entity the list shows.
		return ((IListView) getView()).getListModel().getDataEntityType().getName();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case OP_KEY_CONFIRM: {
				// The flag set in confirmCallBack lets the re-invoked operation go through without
				// a prompt. Resetting it means the next manual click is checked and prompted
				// again.
				if ("true".equals(this.getPageCache().get(TIP_CONFIRM_KEY))) {
					this.getPageCache().put(TIP_CONFIRM_KEY, "false");
					break;
				}
				// A prompt is shown only when confirmCheck finds a selected record in status "A".
				// Otherwise the operation runs with no message.
				boolean needConfirm = this.confirmCheck(e);
				if (!needConfirm) break;
				// Cancels this run; the actual run happens when confirmCallBack calls
				// invokeOperation after Yes.
				e.setCancel(true);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_KEY_CONFIRM, this);
				String confirmTip = ResManager.loadKDString("成本确认后，系统将设置成本核算对象为已结算状态，并生成完工结算差异单。",
						"CostConfirmListPlugin_3", "macc-sca-form", new Object[0]);
				this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				break;
			}
			case OP_KEY_UNCONFIRM: {
				if ("true".equals(this.getPageCache().get(TIP_CONFIRM_KEY))) {
					this.getPageCache().put(TIP_CONFIRM_KEY, "false");
					break;
				}
				// The prompt always starts with this base message. unconfirmCheck may append a
				// warning about future periods to it.
				StringBuilder tipMsg = new StringBuilder();
				tipMsg.append(ResManager.loadKDString("成本反确认后，系统将设置成本核算对象为未结算状态，并删除关联的完工结算差异单。",
						"CostConfirmListPlugin_4", "macc-sca-form", new Object[0]));
				boolean needConfirm = this.unconfirmCheck(e, tipMsg);
				if (!needConfirm) break;
				e.setCancel(true);
				ConfirmCallBackListener unconfirmCallBacks = new ConfirmCallBackListener(OP_KEY_UNCONFIRM, this);
				this.getView().showConfirm(tipMsg.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
						unconfirmCallBacks);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns true when any selected id has bizstatus "A". A null or empty selection returns
	 * false, so no prompt appears.
	 */
	private boolean confirmCheck(BeforeDoOperationEventArgs e) {
		ListSelectedRowCollection rows = e.getListSelectedData().getBillListSelectedRowCollection();
		if (rows == null || rows.isEmpty()) {
			return false;
		}
		Object[] ids = rows.getPrimaryKeyValues();
		QFilter idQF = new QFilter("id", "in", ids);
		QFilter bizStatusQF = new QFilter("bizstatus", "=", "A");
		return QueryServiceHelper.exists(
				"sca_costconfirm",new QFilter[] { idQF, bizStatusQF });
	}

	//检查反确认逻辑
	private boolean unconfirmCheck(BeforeDoOperationEventArgs e, StringBuilder tipMsg) {
		ListSelectedRowCollection rows = e.getListSelectedData().getBillListSelectedRowCollection();
		if (rows == null || rows.isEmpty()) {
			return false;
		}
		Object[] ids = rows.getPrimaryKeyValues();
		//存在未来期间已确认的成本确认单时，提醒是否继续
		DataSet costConfirmDs = QueryServiceHelper.queryDataSet("COSTCONFIRM",
				"sca_costconfirm", "costobject,period,costaccount,org",
				new QFilter[] { new QFilter("id", "in", ids) }, null);
		Set<Long> costObjectIds = new HashSet<>(10);
		Set<Long> periodIds = new HashSet<>(10);
		// periodId keeps the smallest period id among the selected records, with 0 meaning not yet
		// set. For example, periods 5, 3, 7 give 3. orgId and costaccountId keep the values of the
		// last row read.
		long periodId = 0, orgId = 0, costaccountId = 0;
		try {
			for (Row confirm : costConfirmDs) {
				costObjectIds.add(confirm.getLong("costobject"));
				long dperiod = confirm.getLong("period");
				periodIds.add(dperiod);
				if ((periodId == 0) || (periodId > dperiod)) {
					periodId = dperiod;
				}
				orgId = confirm.getLong("org");
				costaccountId = confirm.getLong("costaccount");
			}
		} finally {
			// Closing in finally releases the dataset even if reading a row throws.
			costConfirmDs.close();
		}
		// Looks for records in status "B" for the same cost objects, organization and cost account
		// in a period id greater than the earliest selected one. Any match appends the
		// future-period warning and returns true, skipping the difference-bill check.
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId),
				new QFilter("costobject", "in", costObjectIds), new QFilter("costaccount", "=", costaccountId),
				new QFilter("period", ">", periodId), new QFilter("bizstatus", "=", "B") };
		try (DataSet costConfirm = QueryServiceHelper.queryDataSet("costconfirm",
				"sca_costconfirm", "id,costobject,costobject.name costobjectname,period.name periodname", filters, null)) {
			if (!costConfirm.isEmpty()) {
				tipMsg.append(ResManager.loadKDString("检测到有成本核算对象存在未来期间的成本确认单，反确认将同步删除未来期间的成本确认单，请确认是否继续。",
						"CostConfirmListPlugin_5", "macc-sca-form", new Object[0]));
				return true;
			}
		}
		//所选期间存在未生成凭证的完工结算差异单时，提醒是否继续
		QFilter[] qf = new QFilter[] { new QFilter("costobject", "in", costObjectIds) };
		try (DataSet finishdiffBills = QueryServiceHelper.queryDataSet("FINISHDIFFBILL",
				"sca_finishdiffbill", "id,billno,vouchernum,period", qf, null)) {
			if (finishdiffBills == null || finishdiffBills.isEmpty())
				return false;
			for (Row bill : finishdiffBills) {
				String voucher = bill.getString("vouchernum");
				if ((voucher == null || "".equals(voucher)) && periodIds.contains(bill.getLong("period"))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Only Yes re-runs the operation. No or closing the box leaves the operation cancelled and
		// the flag unchanged.
		if (e.getResult() == MessageBoxResult.Yes) {
			switch (e.getCallBackId()) {
				case OP_KEY_CONFIRM: {
					// The flag must be stored before invokeOperation so that beforeDoOperation
					// sees it on the re-run.
					this.getView().getPageCache().put(TIP_CONFIRM_KEY, "true");
					this.getView().invokeOperation(OP_KEY_CONFIRM, OperateOption.create());
					break;
				}
				case OP_KEY_UNCONFIRM: {
					this.getView().getPageCache().put(TIP_CONFIRM_KEY, "true");
					this.getView().invokeOperation(OP_KEY_UNCONFIRM, OperateOption.create());
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancels the default hyperlink handling and opens the detail report in a new main tab
		// instead.
		args.setCancel(true);
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("sca_calcdetailitemprt");//计算对象明细表单id
		rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		Map<String, Object> param = this.getSelectedData();
		rsp.setCustomParams(param);
		// Marks that the report was opened from a hyperlink click.
		rsp.setCustomParam("source", "HyperLink");//标记
		this.getView().showForm(rsp);
	}

	private Map<String, Object> getSelectedData() {
		BillList billList = this.getControl("billlistap");
		// Uses the current row of the billlistap control, i.e. the clicked row, then loads its
		// fields by primary key.
		ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
		Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
		String fields = "org,costaccount,currency,period,costcenter,costobject,bizstatus";
		DynamicObject costConfirm = QueryServiceHelper.queryOne(
				"sca_costconfirm",
				fields, new QFilter[] {
				new QFilter("id", "=", primaryKeyValue)});
		return this.getCustomFilterParam(costConfirm);
	}

	/**
	 * Copies the seven queried fields under the same keys and adds fromCostConfirm = TRUE. These
	 * become the report's custom parameters.
	 */
	private Map<String, Object> getCustomFilterParam(DynamicObject costConfirm) {
		Map<String, Object> map = new HashMap<>();
		map.put("org", costConfirm.get("org"));
		map.put("costaccount", costConfirm.get("costaccount"));
		map.put("currency", costConfirm.get("currency"));
		map.put("period", costConfirm.get("period"));
		map.put("costcenter", costConfirm.get("costcenter"));
		map.put("costobject", costConfirm.get("costobject"));
		map.put("bizstatus", costConfirm.get("bizstatus"));
		map.put("fromCostConfirm", Boolean.TRUE);
		return map;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		OperationResult result = e.getOperationResult();
		switch (e.getOperateKey()) {
			case OP_KEY_CONFIRM:
			case OP_KEY_UNCONFIRM:
				// Refreshes only on success so the list shows the new status. A failed run leaves
				// the list as it was.
				if (result.isSuccess()) {
					this.getView().invokeOperation("refresh");
				}
				break;
		}
	}

}
