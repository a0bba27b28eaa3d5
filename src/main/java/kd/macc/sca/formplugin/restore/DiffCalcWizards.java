/*
 * Runs a form for starting variance allocation (差异分摊) and its validity check for one accounting
 * org and cost account in the account's current period. When data is bound, and when the org or
 * cost account changes, the plugin fills the cost account, period, currency and closed status into
 * the model. F7 listeners narrow the org, cost account, material and material group pickers to
 * match what is already chosen. An optional specify-material mode turns entry rows into key
 * strings. After a successful "diffcalc" or "check" operation, the plugin checks the cost
 * parameters and builds a JSON parameter. It then either starts a run task under a distributed
 * lock and a mutex, or opens the check settings form.
 */
package kd.macc.sca.formplugin.restore;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.constants.RestoreCalcCheck;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.enums.RstoreCalcEnum;

import net.sf.json.JSONObject;

/**
 * 差异分摊开启计算界面
 */
public class DiffCalcWizards extends AbstractBillPlugIn {
	/**
	 * Used only by doCalc to write the operation log; a failed write there is logged and does not
	 * stop the calculation.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	private static final Log logger = LogFactory.getLog(DiffCalcWizards.class);
	/**
	 * The form's entity name, passed as the permission entity when the org picker is filtered.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 核算组织
		BasedataEdit orgControl = (BasedataEdit) this.getControl("org");
		// Shows only orgs on which the user holds the given permission item for this form and app;
		// setFilter replaces any earlier list filter rather than adding to it.
		orgControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter =formShowParameter.getListFilterParameter();
			List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(),getView().getFormShowParameter().getAppId(),"4730fc9f000025ae");
			QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
			listFilterParameter.setFilter(orgIdsFilter);
		});
		BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
		// Cost accounts can be picked only after an org; the filter comes from StartCostHelper for
		// that org under the "sca" app.
		costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> filters = filterParameter.getQFilters();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// 如果没有选择核算组织的满足如下条件：
			if(org == null) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"请先选择核算组织。", "DiffCalcWizards_0", "macc-sca-form", new Object[0])); //请选择核算组织
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			filters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca"));
		});
		// 物料
        BasedataEdit material = (BasedataEdit) this.getControl("material");
        // Checks the group standard first and the org second, so with both empty the user sees
        // only the standard prompt.
        material.addBeforeF7SelectListener(beforeF7SelectEvent -> {
        	// 如果没有选择物料分类标准的满足如下条件：
        	DynamicObject groupstandard = (DynamicObject)this.getModel().getValue("groupstandard");
        	if(groupstandard == null) {
        		this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffCalcWizards_17", "macc-sca-form", new Object[0]));//请选择物料分类标准
        		beforeF7SelectEvent.setCancel(true);
				return;
        	}
        	// 如果没有选择核算组织的满足如下条件
        	DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
            	this.getView().showTipNotification(ResManager.loadKDString(
						"请先选择核算组织。",
						"DiffCalcWizards_0", "macc-sca-form", new Object[0])); //请选择核算组织
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // Limits materials to the base data assigned to the chosen org.
            qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_material",Long.valueOf(org.getLong("id"))));
            // For every standard except this fixed id, materials are further limited to those
            // classified under the chosen standard.
            if(groupstandard.getLong("id")!=730148448254487552L) {
	            // 按照物料分类标准过滤物料
	            QFilter classifiedMaterialIdFilter = new QFilter("id", "in",
	                MaterialGroupHelper.getClassifiedMaterialId(null,false, groupstandard));
	            qFilters.add(classifiedMaterialIdFilter);
            }
            listShowParameter.setF7ClickByFilter(false);
        });

		// 设置物料组的过滤条件
		BasedataEdit materialgroup = (BasedataEdit) this.getControl("materialgroup");
		// Material group picker: needs the standard and the org, takes the group filter from the
		// bd master data service, and passes the org list and standard on to the list form as
		// custom params.
		materialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("groupstandard");
			if (materialgrpstd == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择物料分类标准。", "DiffCalcWizards_17", "macc-sca-form", new Object[0])); // 请选择物料分类标准
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// 如果没有选择核算组织的满足如下条件
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "DiffCalcWizards_0", "macc-sca-form", new Object[0])); // 请选择核算组织
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
			List<Long> orgIds = new ArrayList<>(10);
			orgIds.add(org.getLong("id"));
			QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupByOrgs", new Object[] { "bd_material", orgIds, materialgrpstd.getPkValue(), Boolean.valueOf(true) });//bd_material
			qFilters.add(serviceResponse);
			// Hides groups already chosen in other entry rows, so the same group cannot be added
			// twice; with no chosen groups no extra filter is added.
			List<Long> selectIds = getSpecifyMatSelectIds("materialgroup");
			if (!CadEmptyUtils.isEmpty(selectIds)) {
				qFilters.add(new QFilter("id", "not in", selectIds));
			}
			Map<String, Object> params = new HashMap<>(2);
			params.put("useOrgs", orgIds);
			listShowParameter.setCustomParams(params);
			listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
			listShowParameter.setF7ClickByFilter(false);
		});
	}

	/**
	 * initData runs before binding, so the defaults are in the model when the form is first drawn.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initData();
	}

	/**
	 * Each setter later in this method reads the org, cost account and period back from the model,
	 * so their order matters: org, then cost account, then period, then currency and status.
	 */
	private void initData() {
		// 首先从上下文取，没有的话，当前登录用户的组织是否是核算组织
        Long accountOrgId = this.getDefaultOrg();
		this.getModel().setValue("org", accountOrgId);
		Long costAccountId = this.getCostAccountByAccountOrg(accountOrgId);
		// A cost account is filled only when one was found (not 0) and StartCostHelper.isInit is
		// true for the current app; otherwise the field is cleared.
		if (!((costAccountId)==0) && StartCostHelper.isInit(costAccountId, AppIdHelper.getCurAppNum(getView()))) {
			this.getModel().setValue("costaccount", costAccountId);
		}else{
			this.getModel().setValue("costaccount", null);
		}
		DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
		this.getModel().setValue("period", period);
		// 设置币别和结账状态
		this.setCurrency();
		this.setCloseAccount();
		// Passing null makes the control read the isspecifymaterial flag from the model.
		this.viewSpecifyMaterialControl(null);
		// 设置物料字段可见性
		this.viewMaterialField(accountOrgId);
	}

	/**
	 * 显示/隐藏指定物料的控件，并根据所选物料设置分录字段的可编辑状态
	 */
	private void viewSpecifyMaterialControl(Boolean flag) {
		// A null flag means "use the model's current value"; propertyChanged passes an explicit
		// value instead.
		if (flag == null) {
			flag = this.getModel().getDataEntity().getBoolean("isspecifymaterial");
		}
		// The group standard field and the specify-material panel are shown only while specify
		// mode is on.
		this.getView().setVisible(flag, new String[] { "groupstandard", "sp_specifymat" });
		// 处理指定物料信息
		DynamicObjectCollection dyns = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
		// Re-applies the per-row enable rules to every row, since the view does not keep them when
		// rows are added or the mode changes.
		for (int i = 0; i < dyns.size(); i++) {
			DynamicObject dyn = dyns.get(i);
			DynamicObject material = dyn.getDynamicObject("material");
			// 根据是否指定物料且指定物料控件为空，更新后续物料控件是否可编辑状态
			boolean enable = material != null;

			// Configuration code, track number, project and lot can be edited only in rows that
			// have a material.
			this.getView().setEnable(enable, i, new String[] { "configuredcode", "tracknumber", "project", "lot" });
			// 默认不可编辑
			this.getView().setEnable(false, i, new String[] { "auxpty" });
			// 如果物料启用辅助属性，且物料有参与定价的辅助属性时，设置为可编辑
			if (material != null) {
				// Enabled only if the material uses aux properties and at least one aux entry has
				// isaffectprice; e.g. isuseauxpty true with no such entry leaves the field
				// disabled.
				List collect = material.getDynamicObjectCollection("auxptyentry").stream()
						.filter(o -> o.getBoolean("isaffectprice")).collect(Collectors.toList());
				Boolean isuseauxpty = material.getBoolean("isuseauxpty");
				boolean isuseauxptyFlag = isuseauxpty && !CollectionUtils.isEmpty(collect);
				this.getView().setEnable(isuseauxptyFlag, i, new String[] { "auxpty" });
			}
		}
	}

	/**
	 * Collects the ids of one base data field across entry rows, skipping empty cells; duplicates
	 * are kept.
	 */
	private List<Long> getSpecifyMatSelectIds(String field) {
		List<Long> ids = new ArrayList<>(10);
		DynamicObjectCollection dynCols = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject dyn : dynCols) {
			if (dyn.getDynamicObject(field) != null) {
				ids.add(dyn.getDynamicObject(field).getLong("id"));
			}
		}
		return ids;
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// A new row needs the same enable states as the existing rows.
		this.viewSpecifyMaterialControl(null);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change in the set is read; for entry fields, index is the row being
		// edited.
		Object newValue = e.getChangeSet()[0].getNewValue();
		int index = e.getChangeSet()[0].getRowIndex();
		// 核算组织
		if (name.equals("org")) {
			if (newValue != null) {
				// 根据组织带出成本账簿
				Long costAccountId = this.getCostAccountByAccountOrg(((DynamicObject) newValue).getLong("id"));
				if (!((costAccountId)==0)&& StartCostHelper.isInit(costAccountId, AppIdHelper.getCurAppNum(getView()))) {
					this.getModel().setValue("costaccount", costAccountId);
					DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
					this.getModel().setValue("period", period);
					// 币别
					this.setCurrency();
					this.setCloseAccount();
				} else {
					// 如果根据组织未带出成本账簿，清空成本账簿带出的字段
					this.getModel().setValue("costaccount", null);
					this.getModel().setValue("currency", null);
					this.getModel().setValue("period", "");
					this.getModel().setValue("status", "");
				}
				this.viewMaterialField(((DynamicObject) newValue).getLong("id"));
			} else {
				// 组织为空，清空成本账簿带出的字段
				this.getModel().setValue("costaccount", null);
				this.getModel().setValue("currency", null);
				this.getModel().setValue("period", "");
				this.getModel().setValue("status", "");
				this.viewMaterialField(null);
			}
			// Any org change, including clearing it, turns off specify mode and deletes every
			// entry row, so materials and groups chosen for the old org cannot carry over.
			this.getModel().setValue("isspecifymaterial", false);
			this.getModel().deleteEntryData("entryentity");
			this.getView().updateView("entryentity");
			this.viewSpecifyMaterialControl(false);
		}
		// 成本账簿
		if (name.equals("costaccount")) {
			if (newValue == null) {
				this.getModel().setValue("currency", null);
				this.getModel().setValue("period", "");
				this.getModel().setValue("status", "");
			} else {
				Long costAccountId = ((DynamicObject) newValue).getLong("id");
				// 期间
				DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
				this.getModel().setValue("period", period);
				// 币别
				this.setCurrency();
				this.setCloseAccount();
			}
		}

		// 指定物料独立开关
		if ("isspecifymaterial".equals(name)) {
			boolean flag = false;
			if (newValue != null) {
				flag = (Boolean) newValue;
			}

			// Switching the mode on runs verifySpecifyMaterial; if that fails, the flag is reset
			// to false in the model and the panel stays hidden.
			if (flag) {
				boolean isCanSpMatFlag = verifySpecifyMaterial();
				// 不满足指定物料的条件
				if (!isCanSpMatFlag) {
					flag = false;
					this.getModel().setValue("isspecifymaterial", false);
				}
				this.viewSpecifyMaterialControl(flag);
			} else {
				this.viewSpecifyMaterialControl(flag);
			}
		}

		if ("material".equals(name)) {
			// Within a row, material and material group exclude each other: a material disables
			// the group cell, and clearing the material enables it again.
			this.getView().setEnable(newValue == null, index, new String[] { "materialgroup" });
			// 选择物料后才可填写配置号、跟踪号、项目、批号
			this.getView().setEnable(newValue != null, index,
					new String[] { "configuredcode", "tracknumber", "project", "lot" });
			// Any material change clears the aux property, because the old value belonged to the
			// previous material.
			this.getModel().setValue("auxpty", null, index);
			boolean auxptyFlag = false;
			// 指定物料为空，根据物料控制的配置项也需要清空
			if (newValue == null) {
				this.getModel().setValue("configuredcode", null, index);
				this.getModel().setValue("tracknumber", null, index);
				this.getModel().setValue("project", null, index);
				this.getModel().setValue("lot", null, index);
			} else {
				// 如果新值存在，且设置了参与定价的辅助属性，恢复为可编辑
				DynamicObject material = (DynamicObject) newValue;
				if (material != null) {
					List collect = material.getDynamicObjectCollection("auxptyentry").stream()
							.filter(o -> o.getBoolean("isaffectprice")).collect(Collectors.toList());
					Boolean isuseauxpty = material.getBoolean("isuseauxpty");
					auxptyFlag = isuseauxpty && !CollectionUtils.isEmpty(collect);
				}
			}
			this.getView().setEnable(auxptyFlag, index, new String[] { "auxpty" });
		}

		if ("materialgroup".equals(name)) {
			// Mirror of the material rule: a chosen group disables the material cell in that row.
			this.getView().setEnable(newValue == null, index, new String[] { "material" });
		}

		// Groups belong to a standard, so changing the standard clears every group cell; chosen
		// materials are kept.
		if ("groupstandard".equals(name)) {
			DynamicObjectCollection dynCols = this.getModel().getEntryEntity("entryentity");
			if (!dynCols.isEmpty()) {
				for (int i = 0; i < dynCols.size(); i++) {
					DynamicObject dynObj = dynCols.get(i);
					DynamicObject materialGroup = dynObj.getDynamicObject("materialgroup");
					if (materialGroup != null) {
						this.getModel().setValue("materialgroup", null, i);
					}
				}
			}

		}
	}

	/**
	 * 隐藏物料关联的核算维度字段
	 */
	private void viewMaterialField(Long orgId) {
		// The orgId argument is not read; the five dimension fields are hidden on every call.
		this.getView().setVisible(false, new String[] { "auxpty", "configuredcode", "tracknumber", "project", "lot" });
	}

	/**
	 * 验证指定物料
	 */
	private boolean verifySpecifyMaterial() {
		// Org, cost account and period must all be set before the report lookup below can build
		// its filter.
		if (this.getModel().getValue("org") == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCalcWizards_0", "macc-sca-form", new Object[0]));
			return false;
		}
		if (this.getModel().getValue("costaccount") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffCalcWizards_18", "macc-sca-form", new Object[0]));
			return false;
		}
		if (this.getModel().getValue("period") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请确认成本账簿的当前期间。", "DiffCalcWizards_19", "macc-sca-form", new Object[0]));
			return false;
		}
		// Reads the latest two reports of bill type "2" for this org, account and period, newest
		// calcdate first.
		QFilter filter = new QFilter("org", "=", this.getModel().getDataEntity().getDynamicObject("org").getLong("id"));
		filter.and("costaccount", "=", this.getModel().getDataEntity().getDynamicObject("costaccount").getLong("id"));
		filter.and("period", "=", this.getModel().getDataEntity().getDynamicObject("period").getLong("id"));
		filter.and("billtype", "=", "2");
		DynamicObjectCollection result = QueryServiceHelper.query("sca_restore_calcreport", "id,type,calcdate",
				filter.toArray(), "calcdate desc", 2);
		if (!result.isEmpty()) {
			// Only the newest report is checked; it passes when its type is "4" or "5". No report,
			// or any other type, falls through to the tip and returns false.
			String status = result.get(0).getString("type");
			if ("4".equals(status) || "5".equals(status)) {
				return true;
			}
		}
		
		this.getView().showTipNotification(
				ResManager.loadKDString("当期未进行差异分摊或最后一次全量差异分摊失败，不支持指定物料进行差异分摊。", 
				"DiffCalcWizards_20", "macc-sca-form", new Object[0]));//当期未进行差异分摊或最后一次全量差异分摊失败，不支持指定物料进行差异分摊。
		return false;
	}

	/**
	 * 获取指定物料的标识集合
	 */
	private Set<String> getSpecifyIds() {
		// 指定物料
		DynamicObject groupstandard = (DynamicObject) this.getModel().getValue("groupstandard");
		// 如果没有选择物料分类标准的满足如下条件：
		if (groupstandard == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffCalcWizards_17", "macc-sca-form", new Object[0]));//请选择物料分类标准
			return null;
		}
		boolean isCanSpMatFlag = verifySpecifyMaterial();
		if (!isCanSpMatFlag) {
			return null;
		}
		Set<String> specifyIds = Sets.newHashSetWithExpectedSize(10);// 指定物料ids
		List<Long> groupIds = new ArrayList<>(10);
		DynamicObjectCollection dynCols = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject dynObj : dynCols) {
			if (dynObj.getDynamicObject("material") != null) {
				// Key layout is material@0@auxpty@configuredcode@tracknumber@project@lot, with 0
				// for empty base data; e.g. material 101 with only lot "L1" gives
				// "101@0@0@0@0@0@L1".
				String key = String.format("%s@0@%s@%s@%s@%s@%s", getDynLongId(dynObj, "material"),
						getDynLongId(dynObj, "auxpty"), getDynLongId(dynObj, "configuredcode"),
						getDynLongId(dynObj, "tracknumber"), getDynLongId(dynObj, "project"), dynObj.getString("lot"));
				specifyIds.add(key);
			}
			if (dynObj.getDynamicObject("materialgroup") != null) {
				groupIds.add(dynObj.getDynamicObject("materialgroup").getLong("id"));
			}
		}

		// Each chosen group expands to its materials under the selected standard, through
		// bd_materialgroupdetail.
		if (!CadEmptyUtils.isEmpty(groupIds)) {
			QFilter tmpFilter = new QFilter("group.id", "in", groupIds);
			tmpFilter.and("standard", "=", groupstandard.getLong("id"));
			try (DataSet tmpDataSet = QueryServiceHelper.queryDataSet("materialgroup", "bd_materialgroupdetail",
					"material as id", tmpFilter.toArray(), null)) {
				for (Row row : tmpDataSet) {
					// Group-derived keys carry zero dimensions and an empty lot, e.g.
					// "202@0@0@0@0@0@"; the set merges such a key with a row key only if that
					// row's dimensions are also all zero and its lot is empty.
					specifyIds.add(String.format("%s@0@%s@%s@%s@%s@%s", row.getLong("id"), 0L, 0L, 0L, 0L, ""));
				}
			}
		}

		// An empty set is still returned after the tip; doCalc and doCheck treat empty or null the
		// same and stop.
		if (CadEmptyUtils.isEmpty(specifyIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("勾选了指定物料进行差异分摊，请先选择对应的物料。", "DiffCalcWizards_21", "macc-sca-form", new Object[0]));//勾选了指定物料进行差异分摊，请先选择对应的物料。
		}

		return specifyIds;
	}

	/**
	 * Maps an empty base data cell to 0L so it can be placed in a key string.
	 */
	private long getDynLongId(DynamicObject dyn, String key) {
		DynamicObject cdDyn = dyn.getDynamicObject(key);
		if (cdDyn == null) {
			return 0L;
		}
		return cdDyn.getLong("id");
	}

	/**
	 * Runs only after the server operation succeeds; operation keys other than "diffcalc" and
	 * "check" are ignored.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			switch (e.getOperateKey()) {
			case "diffcalc":
				doCalc();
				break;
			case "check":
				doCheck();
				break;
			}
		}
	}

	/**
	 * 差异分摊计算
	 */
	private void doCalc() {
		// Order: validate, collect specify keys, write the log, lock the cost account, take the
		// mutex, build the parameter, then start the task. Each failure step returns with a
		// notification.
		if (!conditionValidator(RstoreCalcEnum.RESTORE_CALC)) {
			return;
		}

		// 指定物料
		boolean isSpecifyMaterial = this.getModel().getDataEntity().getBoolean("isspecifymaterial");
		Set<String> specifyMatIds = null;
		if (isSpecifyMaterial) {
			// In specify mode an empty or null key set ends the call before any lock is taken.
			specifyMatIds = getSpecifyIds();
			if (CadEmptyUtils.isEmpty(specifyMatIds)) {
				return;
			}
		}
		try {
			WriteLogUtils.writeLog(logService, RequestContext.get(),
					ResManager.loadKDString("开启计算", "DiffCalcWizards_3", "macc-sca-form", new Object[0]), ResManager.loadKDString("差异分摊开启计算", "DiffCalcWizards_4", "macc-sca-form", new Object[0]),
					"sca_differencecalcwizards", this.getModel());
		}catch (Exception e){
			// 写操作日志失败不阻断用户后续操作
			logger.error("+++++差异分摊计算写操作日志错误" + e.getMessage());
		}

		// 锁
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		String orgName = org.getLocaleString("name").getLocaleValue();
		DynamicObject acct = this.getModel().getDataEntity().getDynamicObject("costaccount");
		// The lock name depends only on the cost account id, so two calculations on the same
		// account cannot overlap; the busy message names closing, reopening and allocation as the
		// competing work.
		String lockId = "settleaccount_cal" + acct.getString("id");
		DLock lock = DLock.create(lockId, "fi-cal-settleaccount-dlock");
		try {
			// tryLock does not wait: a held lock ends the call with a notification instead of
			// blocking the user.
			boolean isLocked = lock.tryLock();
			if (!isLocked) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s正在进行结账或反结账或差异分摊，请稍后再试",
						"DiffCalcWizards_5", "macc-sca-form", new Object[0]), acct.getString("name")));
				return;
			}
			// A non-empty return is an error template, filled with the org name and shown to the
			// user.
			String lockErr = CalcMutexHelper.checkAndRequireXMutex("diffcalc", acct.getString("id"));
			if (StringUtils.isNotEmpty(lockErr)) {
				this.getView().showErrorNotification(String.format(lockErr, orgName));
				return ;
			}

			// Returns null only when org or cost account is empty.
			String calcParam = buildCalcParam(specifyMatIds);
			if (CadEmptyUtils.isEmpty(calcParam)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("没有符合条件的核算范围，不能继续差异分摊计算。", "DiffCalcWizards_6", "macc-sca-form", new Object[0]));
				return;
			}

			// The parameter is parsed back into JSON and serialized again before it is handed to
			// the task.
			JSONObject calcParamJs = JSONObject.fromObject(calcParam);
			// 开始计算
			Long calcTaskConfigId = RestoreCalcCheck.CALCTASKID;
			// Task type "3" marks a specify-material run and "2" a full run.
			RestoreTaskHelper.startDiffRunTask(this.getView(), this.getModel(), calcTaskConfigId, calcParamJs.toString(), isSpecifyMaterial?"3":"2");
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(e.getMessage());
		} finally {
			// Runs on every path after lock creation, including the early returns, so the lock is
			// always released.
			if (lock != null) {
				lock.close();
			}
		}
	}

	/**
	 * 合法性检查
	 */
	private void doCheck() {

		// Uses the same validation and specify-key path as doCalc, but takes no lock and only
		// opens a form.
		if (!conditionValidator(RstoreCalcEnum.RESTORE_CHECK)) {
			return;
		}
		// 指定物料
		boolean flag = this.getModel().getDataEntity().getBoolean("isspecifymaterial");
		Set<String> specifyMatIds = null;
		if (flag) {
			specifyMatIds = getSpecifyIds();
			if (CadEmptyUtils.isEmpty(specifyMatIds)) {
				return;
			}
		}

		String checkParam = buildCalcParam(specifyMatIds);
		if (CadEmptyUtils.isEmpty(checkParam)) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("没有符合条件的核算范围，不能继续合法性检查。", "DiffCalcWizards_7", "macc-sca-form", new Object[0]));
			return;
		}

		// The check form gets the same JSON parameter as a calculation, plus checktype "1" and
		// this form's id as calType, so it can choose its own filters.
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("cad_checktasksetting");
		lsp.setCustomParam("checktype", "1");
		lsp.setCustomParam("calcParam", checkParam);
		// 传入差异分摊的标识，根据不同场景进行过滤条件设定
		lsp.setCustomParam("calType", "sca_differencecalcwizards");
		lsp.setCaption(ResManager.loadKDString("差异分摊合法性检查", "DiffCalcWizards_8", "macc-sca-form", new Object[0]));
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(lsp);
	}

	/**
	 * 校验当前管控规则 仅当前管控规则为分项分摊时，才允许确认
	 */
	private boolean conditionValidator(RstoreCalcEnum restoreType) {
		String operationName = "";
		List<QFilter> qfList = new ArrayList<>();
		if (this.getModel().getValue("org") == null) {
			throw new KDBizException(ResManager.loadKDString("核算组织不能为空", "DiffCalcWizards_9", "macc-sca-form", new Object[0]));
		}
		qfList.add(new QFilter("org", "=", ((DynamicObject) this.getModel().getValue("org")).get("id")));
		if (this.getModel().getValue("costaccount") == null) {
			throw  new KDBizException(ResManager.loadKDString("成本账簿不能为空", "DiffCalcWizards_10", "macc-sca-form", new Object[0]));
		}
		Long costAccountId = ((DynamicObject) this.getModel().getValue("costaccount")).getLong("id");
		DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
		// Any period the user changed is replaced here, so both the calculation and the check
		// always use the current period.
		this.getModel().setValue("period",period);
		qfList.add(new QFilter("costaccount", "=", costAccountId));
		/* 1. 不能存在整体分摊的管控参数 */
		String appId = this.getView().getFormShowParameter().getAppId();
		// The strategy is read from cad_sysparam for this org and account, the cost account tab
		// page and the form's app.
		qfList.add(new QFilter("tab", "=", "costaccounttabpage"));
		qfList.add(new QFilter("appnum", "=", appId));
		DynamicObjectCollection result = QueryServiceHelper.query("cad_sysparam", "reductstrategy",
				qfList.toArray(new QFilter[0]));
		if (result.size() == 0) {
			throw  new KDBizException(ResManager.loadKDString("合法性检查失败。请配置差异分摊策略(路径:标准成本核算-成本参数-成本核算参数)", "DiffCalcWizards_11", "macc-sca-form", new Object[0]));
		}

		// Only the first returned row decides the strategy.
		if (result.get(0).get("reductstrategy").equals("OVERALL_REDUCT")) {
			throw  new KDBizException(ResManager.loadKDString("不能启用差异分摊计算。当前差异分摊策略是综合分摊，需要调整为分项分摊才可以启用。", "DiffCalcWizards_12", "macc-sca-form", new Object[0]));
		}

		// The operation name prefixes the notifications below, so calculation and check failures
		// read differently.
		if (RstoreCalcEnum.RESTORE_CALC == restoreType) {
			operationName = ResManager.loadKDString("计算失败", "DiffCalcWizards_13", "macc-sca-form", new Object[0]);
		} else {
			operationName = ResManager.loadKDString("合法性检查失败", "DiffCalcWizards_14", "macc-sca-form", new Object[0]);
		}

		// These checks read the data entity rather than getValue; they return false with a
		// notification instead of throwing.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView()
					.showErrorNotification(String.format(ResManager.loadKDString("%s，核算组织为空。", "DiffCalcWizards_15", "macc-sca-form", new Object[0]), operationName));
			return false;
		}
		DynamicObject acct = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (acct == null) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("%s，成本账簿为空。", "DiffCalcWizards_16", "macc-sca-form", new Object[0]), operationName));
			return false;

		}
		return true;
	}

	/**
	 * 组装计算参数
	 */
	private String buildCalcParam(Set<String> specifyMatIds) {
		JSONObject calcParamJs = new JSONObject();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			return null;
		}
		calcParamJs.accumulate("org", org.getLong("masterid"));

		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccount == null) {
			return null;
		}
		calcParamJs.accumulate("costaccount", costAccount.getLong("masterid"));

		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		// Without a period, the period, startDate and endDate keys are left out.
		if (period != null) {
			calcParamJs.accumulate("period", period.getLong("id"));
			calcParamJs.accumulate("startDate", TimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
			calcParamJs.accumulate("endDate", TimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
		}

		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		calcParamJs.accumulate("currencyId", currency.getLong("masterid"));
		// status carries the localized yes/no text set by setCloseAccount, not a boolean.
		calcParamJs.accumulate("status", this.getModel().getValue("status"));
		Boolean validitycheck = (Boolean) this.getModel().getValue("validitycheck");
		calcParamJs.accumulate("validitycheck", validitycheck);
		Boolean domatcoll = (Boolean) this.getModel().getValue("domatcoll");
		calcParamJs.accumulate("domatcoll", domatcoll);
		Boolean parallel = (Boolean) this.getModel().getValue("parallel");
		calcParamJs.accumulate("parallel", parallel);

		// 指定物料
		if (!CadEmptyUtils.isEmpty(specifyMatIds)) {
			calcParamJs.accumulate("specifyMatIds", specifyMatIds);
		}
		return calcParamJs.toString();
	}

	/**
	 * Sets status to the localized "是" or "否" by the account's closing state for the period; if
	 * org, account or period is missing, status is left as it was.
	 */
	private void setCloseAccount() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			return;
		}
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccount == null) {
			return;
		}
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		if (period == null) {
			return;
		}
		boolean closeAccount = isCloseAccount(costAccount.getLong("id"), period.getLong("id"));
		if (closeAccount) {
			this.getModel().setValue("status", ResManager.loadKDString("是", "DiffCalcWizards_1", "macc-sca-form", new Object[0]));
		} else {
			this.getModel().setValue("status", ResManager.loadKDString("否", "DiffCalcWizards_2", "macc-sca-form", new Object[0]));
		}
	}

	/**
	 * 设置币别
	 */
	private void setCurrency() {
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costaccount == null) {
			return;
		}
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if (calpolicy == null) {
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });

		Long currency = result.getLong("currency");
		this.getModel().setValue("currency", currency);
	}

	/**
	 * Priority order: org already in the model (by masterid), then the login org if
	 * checkOrgFunction passes with function code "10", otherwise 0L.
	 */
	private Long getDefaultOrg() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (!CadEmptyUtils.isEmpty(org)) {
			return org.getLong("masterid");
		}
		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId,"10");
		if(isaccount) {
			return currentOrgId;
		}
		return 0L;
	}
	
	/**
	 * 得到成本账簿
	 */
	private Long getCostAccountByAccountOrg(Long accountOrgId) {
		QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
		QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		enablestdtQF.and("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(getView()));
		QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
				new QFilter[] { accountorgQF, enablestdtQF, isinitaccountQF },
				"entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
		if (CadEmptyUtils.isEmpty(result)) {
			return 0L;
		}

		// The first row is returned if it is a main account or the only row; e.g. two non-main
		// accounts give 0, and the user must pick one.
		if (result.get(0).getBoolean("ismainaccount") || result.size() == 1) {
			return result.get(0).getLong("costaccount");
		}

		return 0L;
	} 
	
	/**
	 * The account counts as closed only when every owner linked to its calc org has a leaf close
	 * row, and the earliest close date is on or after the start of the period's last day.
	 */
	private boolean isCloseAccount(Long costaccountId, Long periodId) {
		QFilter qfCstAccount = new QFilter("id", "=", costaccountId);
		DynamicObject costAccountDO = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,calorg,calsystem",
				qfCstAccount.toArray());
		// 核算组织和当前核算组织相同的核算体系
		QFilter qfBizOrg = new QFilter("bizorgentry.bizorg", "<>", 0L);
		QFilter qfBizActOrg = new QFilter("bizorgentry.bizacctorg", "=", costAccountDO.getLong("calorg"));
		String accountSysSelects = "id,bizorgentry.bizorg as ownerid,bizorgentry.bizacctorg as calorgid";
		DynamicObjectCollection accountingsysDOC = QueryServiceHelper.query("bd_accountingsys", accountSysSelects,
				new QFilter[] { qfBizOrg, qfBizActOrg }, null);
		List<Long> ownerIds = accountingsysDOC.stream().map(v -> v.getLong("ownerid"))
				.collect(Collectors.toList());
		QFilter qfOwner = new QFilter("owner", "in", ownerIds);
		QFilter qfIsLeaf = new QFilter("isleaf", "=", Boolean.TRUE);
		DynamicObjectCollection closeInfos = QueryServiceHelper.query("cal_closeaccounttable", "owner,closedate",
				new QFilter[] { qfOwner, qfIsLeaf }, "closedate");
		// With no close rows, or fewer rows than owners, the account is not closed; the count must
		// match one leaf row per owner.
		if (closeInfos.size() == 0 || ownerIds.size() != closeInfos.size()) {
			return false;
		}
		// Rows are sorted by closedate, so the first row holds the earliest owner close date.
		Date minCloseDate = closeInfos.get(0).getDate("closedate");
		Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(periodId);
		// If the period ends at some time on day D, the earliest close date must be at or after
		// midnight starting D.
		Date periodLastDay = TimeUtils.getDayStartTime(periodStartAndEndTime[1]);
		return minCloseDate.compareTo(periodLastDay) >= 0;
	}
}
