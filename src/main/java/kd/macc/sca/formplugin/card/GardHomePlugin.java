/*
 * Counts bills for the labels of a home-page card and opens a filtered bill list when one of those
 * labels is clicked. Org, cost account and cost center are read from the parent view's model, and
 * each is null when there is no parent view or the parent lacks that field. A control key chooses
 * both the bill entity (getEntityName) and the query filter (getFilters). setValue runs that
 * filter to count ids and writes the number into the label with the same key. click opens the same
 * entity in a new main tab with the same filter serialized into custom parameters. Subclasses
 * choose which keys to fill and which to listen to.
 */
package kd.macc.sca.formplugin.card;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class GardHomePlugin extends AbstractFormPlugin {


	/** 核算组织 */
	public static final String ACCOUNTORG = "accountorg";
	/** 关闭状态 */
	public static final String CLOSESTATU = "closestatu";
	/** 成本对象状态 */
	public static final String COSTSTATUS = "costobject.bizstatus";
	/** 分配归集状态 */
	public static final String ALLOCSTATUS = "allocstatus";

	/**
	 * 获取核算体系
	 * 
	 * @return
	 */
	protected DynamicObject getCostAccount() {
		IFormView parentView = getView().getParentView();
		if (parentView == null) {
			return null;
		}
		// The parent form may not carry this field, so the property is checked before reading to
		// return null instead of failing.
		if (!parentView.getModel().getDataEntity().containsProperty("costaccount")) {
			return null;
		}
		return (DynamicObject) parentView.getModel().getValue("costaccount");
	}

	/**
	 * 获取组织
	 * 
	 * @return
	 */
	protected DynamicObject getOrg() {
		IFormView parentView = getView().getParentView();
		if (parentView == null) {
			return null;
		}
		// Same guard as getCostAccount, for the org field.
		if (!parentView.getModel().getDataEntity().containsProperty("org")) {
			return null;
		}
		return (DynamicObject) parentView.getModel().getValue("org");
	}

	/**
	 * 获取成本中心
	 * 
	 * @return
	 */
	protected DynamicObject getCostCenter() {
		IFormView parentView = getView().getParentView();
		if (parentView == null) {
			return null;
		}
		// Same guard, for the cost center field.
		if (!parentView.getModel().getDataEntity().containsProperty("costcenter")) {
			return null;
		}
		return (DynamicObject) parentView.getModel().getValue("costcenter");
	}

	/**
	 * 查询数量
	 * 
	 * @param entityName
	 * @param qFilters
	 * @return
	 */
	protected int getCount(String entityName, List<QFilter> qFilters) {
		// Only ids are selected because the caller needs just the row count.
		DynamicObjectCollection query = QueryServiceHelper.query(entityName, "id", qFilters.toArray(new QFilter[0]));
		// A null or empty result counts as 0.
		if (CadEmptyUtils.isEmpty(query)) {
			return 0;
		}
		return query.size();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		// The clicked control's key serves as both the entity selector and the filter type, so a
		// clickable key must match a case in getEntityName and getFilters.
		String key = ctl.getKey();
		this.showVoucherList(this.getEntityName(key), key);
	}

	private String getEntityName(String key) {
		String entityName = "";
		switch (key) {
	    // 本月新增 未审核数 未入账数
		case "monthnewnum":
		case "unauditnum":
		case "unaccountnum":
			// On finish-product cards of either app these counters read outcome bills; on any
			// other form they read planned output bills. For example, monthnewnum on
			// sca_finishprodcard gives cad_factnedoutputbill. A key matching no case returns "".
			if ("sca_finishprodcard".equals(getView().getFormShowParameter().getFormId()) 
				 || "aca_finishprodcard".equals(getView().getFormShowParameter().getFormId())) {
				entityName = "cad_factnedoutputbill";
			} else {
				// 计划产量界面为计划产量单
				entityName = "cad_plannedoutputbill";
			}
			break;
		// 核算待处理数
		case "accountnum":
			entityName = "sca_costconfirm";
			break;
		// 待确认待归集
		case "unconfirmnum":
		case "unallocnum":
			// For the material allocation counters the target entity follows the app id, so aca
			// gives aca_matalloc and every other app gives sca_matalloc.
			if ("aca".equals(getView().getFormShowParameter().getAppId())) {
				entityName = "aca_matalloc";
			} else {
				entityName = "sca_matalloc";
			}
			break;
		// 待归集 待确认制费
		case "unfeeallocnum":
		case "unfeeconfirmnum":
			entityName = "cad_mfgfeeallocco";
			break;
		}
		return entityName;
	}

	/**
	 * 弹框
	 * 
	 * @param entityName
	 * @param type
	 */
	protected void showVoucherList(String entityName, String type) {
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId(entityName);
		// bos_list is the generic list form, and the bill form id above sets which entity it
		// lists.
		para.setFormId("bos_list");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.getOpenStyle().setTargetKey("_submaintab_");
		para.setCustomParam("source", "GardHomePlugin");

		// 组织
		DynamicObject org = this.getOrg();
		// Each context value is passed only when present, so the opened list receives only the
		// dimensions the parent card has.
		if (!CadEmptyUtils.isEmpty(org)) {
			para.setCustomParam("org", org.getPkValue());
		}
		// 核算体系
		DynamicObject costAccount = this.getCostAccount();
		if (!CadEmptyUtils.isEmpty(costAccount)) {
			para.setCustomParam("costaccount", costAccount.getPkValue());
		}
		// 成本中心
		DynamicObject costCenter = this.getCostCenter();
		if (!CadEmptyUtils.isEmpty(costCenter)) {
			para.setCustomParam("costcenter", costCenter.getPkValue());
		}
		// These extra parameters are sent alongside the serialized filter below, depending on the
		// clicked counter.
		switch (type) {
		case "monthnewnum":
			para.setCustomParam("bizdate", "63");
			break;
		case "unconfirmnum":
		case "unfeeconfirmnum":
			para.setCustomParam("allocstatus", new String[] { "0", "1" });
			break;
		case "unallocnum":
		case "unfeeallocnum":
			para.setCustomParam("allocstatus", new String[] { "0" });
			break;
		case "accountnum":
			para.setCustomParam("bizstatus", "A");
			break;
		}
		// 过滤条件
		para.setCustomParam("filter", getFilters(entityName, type).toSerializedString());
		getView().showForm(para);
	}

	/**
	 * 设置值
	 * 
	 * @param type
	 */
	protected void setValue(String type) {
		// Assumes the control with this key is a Label; the count is written into it as text.
		Label label = getView().getControl(type);
		String entityName = this.getEntityName(type);
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(getFilters(entityName, type));
		int count = getCount(entityName, qFilters);
		label.setText(Integer.toString(count));
	}

	protected QFilter getFilters(String entityName, String type) {

		
		DynamicObject org = this.getOrg();
		DynamicObject costCenter = this.getCostCenter();
		DynamicObject costAccount = this.getCostAccount();

		QFilter baseFilter = null;
		// 核算组织权限
		QFilter accountOrgFilter = null;
		// 成本中心
		QFilter baseBillCostCenterFilter = null;
		// 组织权限
		QFilter baseBillOrgFilter = null;
		// 成本账簿权限
		QFilter baseBillCostAccountFilter = null;
		
		// 应用编码
		QFilter appNumFilter = new QFilter("appnum", "=", getView().getFormShowParameter().getAppId());

		// 核算组织权限过滤
		if (!CadEmptyUtils.isEmpty(org)) {
			accountOrgFilter = new QFilter("accountorg", "=", org.getPkValue());
			baseBillOrgFilter = new QFilter("org", "=", org.getPkValue());
		}else {
			accountOrgFilter = new QFilter("accountorg", "=", -1L);
			baseBillOrgFilter = new QFilter("org", "=", -1L);
		}
		// 成本中心 过滤条件
		if (!CadEmptyUtils.isEmpty(costCenter)) {
			baseBillCostCenterFilter = new QFilter("costcenter", "=", costCenter.getPkValue());
		} 

		// 成本账簿权限过滤
		if (!CadEmptyUtils.isEmpty(costAccount)) {
			baseBillCostAccountFilter = new QFilter("costaccount", "=", costAccount.getPkValue());
		} else {
			baseBillCostAccountFilter = new QFilter("costaccount", "=", -1L);
		}

		// Missing org or cost account become 0 and are passed on to getCurPeriod.
		Long orgId = org == null ? 0L : org.getLong("id");
		Long costAccountId = costAccount == null ? 0L : costAccount.getLong("id");
		// 进行第一部分过滤条件设置
		switch (type) {
			// 本月新增
			case "monthnewnum":
				// The current period bounds the date range: dates[0] is the lower bound and
				// dates[1] the upper bound. When dates is null, both bounds are null.
				Long curPeriod = getCurPeriod(orgId, costAccountId);
				Date[] dates = PeriodHelper.getPeriodStartAndEndTime(curPeriod);
				// Planned output bills are matched by bizdate and accountorg, while other bills
				// are matched by bookdate and org.
				if ("cad_plannedoutputbill".equals(entityName)) {
					baseFilter = new QFilter("bizdate", "<=", (dates == null ? null : dates[1]));
					baseFilter = baseFilter.and(new QFilter("bizdate", ">=", (dates == null ? null : dates[0])));
					baseFilter = baseFilter.and(accountOrgFilter);
				} else {
					baseFilter = new QFilter("bookdate", "<=", (dates == null ? null : dates[1]));
					baseFilter = baseFilter.and(new QFilter("bookdate", ">=", (dates == null ? null : dates[0])));
					baseFilter = baseFilter.and(baseBillOrgFilter);
				}
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				baseFilter.and(appNumFilter);
				break;
			// 未审核
			case "unauditnum":
				curPeriod = getCurPeriod(orgId, costAccountId);
				dates = PeriodHelper.getPeriodStartAndEndTime(curPeriod);
				if ("cad_plannedoutputbill".equals(entityName)) {
					baseFilter = new QFilter("bizdate", "<=", (dates == null ? null : dates[1]));
					baseFilter = baseFilter.and(new QFilter("bizdate", ">=", (dates == null ? null : dates[0])));
					baseFilter = baseFilter.and(accountOrgFilter);
				} else {
					baseFilter = new QFilter("bookdate", "<=", (dates == null ? null : dates[1]));
					baseFilter = baseFilter.and(new QFilter("bookdate", ">=", (dates == null ? null : dates[0])));
					baseFilter = baseFilter.and(baseBillOrgFilter);
				}
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				// Differs from monthnewnum only by this extra billstatus condition.
				baseFilter.and(new QFilter("billstatus", "!=", "C"));
				baseFilter.and(appNumFilter);
				break;
			// 未入账
			case "unaccountnum":
				// 成本对象业务状态为A且未关闭
				baseFilter = new QFilter(COSTSTATUS, "=", "A").and(new QFilter(CLOSESTATU, "=", Boolean.FALSE));
				baseFilter = baseFilter.and(accountOrgFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				baseFilter.and(appNumFilter);
				break;
			// 核算待处理
			case "accountnum":
				// Unlike most other cases, this one builds no appnum condition.
				baseFilter = new QFilter("bizstatus", "=", "A");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				break;
			// 待确认
			case "unconfirmnum":
				// Unconfirmed means allocstatus is anything but "2", while unallocated below means
				// exactly "0".
				baseFilter = new QFilter("allocstatus", "!=", "2");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				break;
			// 待归集
			case "unallocnum":
				baseFilter = new QFilter("allocstatus", "=", "0");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				break;
			// The fee counters mirror the material ones on allocstatus, but match the cost center
			// against benefcostcenter instead of costcenter.
			case "unfeeallocnum":
				baseFilter = new QFilter(ALLOCSTATUS, "=", "0");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(new QFilter("benefcostcenter", "=", costCenter.getPkValue()));
				}
				baseFilter.and(appNumFilter);
				break;
			case "unfeeconfirmnum":
				baseFilter = new QFilter(ALLOCSTATUS, "!=", "2");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(new QFilter("benefcostcenter", "=", costCenter.getPkValue()));
				}
				baseFilter.and(appNumFilter);
				break;
		}
		// For a type not listed in the switch this stays null.
		return baseFilter;
	}

	/**
	 * 获取当前期间
	 * 
	 * @param orgId
	 *            组织
	 * @param costAccountId
	 *            核算体系
	 * @return
	 */
	private Long getCurPeriod(Long orgId, Long costAccountId) {
		// Looks for the system control row of the org whose entry has this cost account, enabled
		// and with a non-zero, non-null start period.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("entry.costaccount", "=", costAccountId);
		filter.and(new QFilter("entry.costaccount.enable", "=", Boolean.TRUE));
		filter.and(new QFilter("entry.startperiod", "!=", 0L));
		filter.and(new QFilter("entry.startperiod", "is not null", "null"));
		DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity",
				"entry.currentperiod as currentperiod", new QFilter[] { filter });
		// With no matching row the period is 0, which is then handed to PeriodHelper unchanged.
		if (curPeriod == null) {
			return 0L;
		}
		return curPeriod.getLong("currentperiod");
	}

}
