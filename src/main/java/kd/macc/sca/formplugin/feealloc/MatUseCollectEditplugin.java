/*
 * Drives the edit form of a material usage collection bill. Lookup listeners registered up front
 * narrow each reference field's selection list from values already on the bill, such as the
 * accounting org, cost center, row material, configured code, track number and warehouse.
 * Show-parameter values and the page cache seed the org, manufacturing org and cost center before
 * binding. After binding, field enablement follows the bill's source and accounting org, and
 * property changes keep derived row values in step. Unaudit is intercepted and, after a confirm
 * dialog, rerun through the operation service.
 */
package kd.macc.sca.formplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.common.helper.MatUseHelper;

/**
 * 材料耗用归集单插件。
 */
public class MatUseCollectEditplugin extends AbstractBillPlugIn {

	/**
	 * 成本中心
	 */
	private static final String COSTCENTER = "costcenter";
	/**
	 * 核算组织
	 */
	private static final String ACCTORG = "org";
	/**
	 * Key of the manufacturing org field; the same string is also read as a custom show parameter
	 * and used as the control key.
	 */
	private static final String MANUORG = "manuorg";
	/**
	 * 注册事件监听。
	 */
	@Override
	public void registerListener(EventObject e) {
		// Registers the trace-up button click so that itemClick receives it, then attaches a
		// before-lookup listener to each reference control that narrows its list from values
		// already on the bill.
		super.registerListener(e);
		addClickListeners(new String[]{"bar_traceup"});
		BasedataEdit costcenter = this.getControl(COSTCENTER);
		final BasedataEdit costObject = this.getControl("costobject");
		final BasedataEdit material = this.getControl("material");
		final BasedataEdit configCode = this.getControl("configuredcode");
		final BasedataEdit trackNumber = this.getControl("tracknumber");
		final BasedataEdit matversion = this.getControl("matversion");
		final BasedataEdit location = this.getControl("location");
		final BasedataEdit productgroup = this.getControl("productgroup");
		final BasedataEdit manuorg = this.getControl(MANUORG);
		// Read once here and captured by the cost center and manufacturing org listeners; later
		// changes to the cache are not seen by those listeners.
		final String acctOrg = this.getPageCache().get(ACCTORG);
		// The cost center list is narrowed only when the captured accounting org is non-empty;
		// otherwise the lookup opens unfiltered.
		costcenter.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// 核算组织不为空
				if (!CadEmptyUtils.isEmpty(acctOrg)) {
					// The header's manufacturing org is passed as a one-element list together with
					// the accounting org and the app id to build the cost center condition.
					Long manuorgId = MatUseCollectEditplugin.this.getModel().getDataEntity().getLong("manuorg.id");
					List<Long> manuOrgList = new ArrayList<>();
					manuOrgList.add(manuorgId);
					QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(Long.parseLong(acctOrg),
						manuOrgList, MatUseCollectEditplugin.this.getView().getFormShowParameter().getAppId());
					listShowParameter.getListFilterParameter().getQFilters().add(costCenterIdFilter);
				}
			}
		});
		// 制造组织：按核算组织下有权限的生产组织过滤。
		if(manuorg != null){
			// Only cost centers' manufacturing orgs that the user has permission for under the
			// accounting org are offered. With no cached accounting org, the org value on the bill
			// is used instead.
			manuorg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
				@Override
				public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
					// 核算组织
					Long acctOrgId = (acctOrg == null) ? MatUseCollectEditplugin.this.getModel().getDataEntity().getDynamicObject(MatUseCollectEditplugin.ACCTORG).getLong("id") : Long.parseLong(acctOrg);
					ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, getBillEntityId());
					QFilter orgfilter = new QFilter("id", "in", manuorgList);
					listShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
				}
			});
		}
		// The cost object lookup needs a cost center, because getCostObjectQFilters reads its
		// primary key; without one the lookup is cancelled with an error.
		costObject.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				DynamicObject costcenter = MatUseCollectEditplugin.this.getModel().getDataEntity()
					.getDynamicObject(COSTCENTER);
				if (costcenter == null) {
					MatUseCollectEditplugin.this.getView()
						.showErrorNotification(ResManager.loadKDString("请先选择“成本中心”。",
							"MatUseCollectEditplugin_0", "macc-sca-form", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				QFilter[] filters = MatUseCollectEditplugin.this.getCostObjectQFilters(beforeF7SelectEvent);
				listShowParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
			}
		});

		// Material lookup: when the current row has a configured code or a track number, materials
		// are limited to those ConfigTrackHelper derives from them.
		material.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				DynamicObject costcenter = MatUseCollectEditplugin.this.getModel()
					.getDataEntity().getDynamicObject(COSTCENTER);
				if (costcenter == null) {
					MatUseCollectEditplugin.this.getView().showTipNotification(
						ResManager.loadKDString("请选择成本中心。", "MatUseCollectEditplugin_1",
							"macc-sca-form", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
				}
				ListShowParameter fParameter =
					(ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// Passed to the list form as a custom parameter so that materials without an org
				// can be listed.
				fParameter.setCustomParam("isShowAllNoOrg", "true");
				ListFilterParameter filterParameter = fParameter.getListFilterParameter();
				List<QFilter> qList = filterParameter.getQFilters();
				// The row being edited is taken from the entry's current row index rather than
				// from the event.
				int index = MatUseCollectEditplugin.this.getModel().getEntryCurrentRowIndex("entryentity");
				DynamicObject configuredcode =
					(DynamicObject) MatUseCollectEditplugin.this.getModel().getValue("configuredcode", index);
				DynamicObject tracknumber =
					(DynamicObject) MatUseCollectEditplugin.this.getModel().getValue("tracknumber", index);
				if (configuredcode != null || tracknumber != null) {
					// A missing configured code or track number is passed as 0, so either one
					// alone is enough. An empty result adds no filter, and all materials stay
					// selectable.
					Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(
						(configuredcode == null ? 0L : configuredcode.getLong("id")),
						tracknumber == null ? 0L : tracknumber.getLong("id"));
					if (!CadEmptyUtils.isEmpty(materialBySalOrder)) {
						qList.add(new QFilter("id", "in", materialBySalOrder));
					}
				}
			}
		});

		// Configured code lookup: when the current row has a material, only config codes tied to
		// that material are offered, and an empty result leaves the list unfiltered.
		configCode.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

				int index = MatUseCollectEditplugin.this.getModel().getEntryCurrentRowIndex("entryentity");
				ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				ListFilterParameter filterParameter = parameter.getListFilterParameter();
				List<QFilter> qList = filterParameter.getQFilters();
				DynamicObject matObj = (DynamicObject) MatUseCollectEditplugin.this.getModel().getValue("material", index);
				if (matObj != null) {
					List<Object> configCodeIds =
						ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));
					if (!CadEmptyUtils.isEmpty(configCodeIds)) {
						qList.add(new QFilter("id","in", configCodeIds));
					}
				}
			}

		});
		// Track number lookup: ids come from the row's material and configured code, with 0
		// standing in for whichever is missing.
		trackNumber.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

				int index = MatUseCollectEditplugin.this.getModel().getEntryCurrentRowIndex("entryentity");
				ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				ListFilterParameter filterParameter = parameter.getListFilterParameter();
				List<QFilter> qList = filterParameter.getQFilters();
				DynamicObject materialDy = (DynamicObject) MatUseCollectEditplugin.this.getModel().getValue("material", index);
				DynamicObject configuredCodeObj = (DynamicObject) MatUseCollectEditplugin.this.getModel().getValue("configuredcode", index);
				Set<Long> ids = ConfigTrackHelper.getTrackNumIds((materialDy == null ? 0L : materialDy.getLong("id")),
					(configuredCodeObj == null ? 0L : configuredCodeObj.getLong("id")));
				// With a configured code set, the id condition is always added, so the list is
				// limited to exactly the returned set. Without one, an empty set adds no
				// condition.
				if (configuredCodeObj != null) {
					qList.add(new QFilter("id","in", ids));
				} else if (!CadEmptyUtils.isEmpty(ids)) {
					qList.add(new QFilter("id","in", ids));
				}
			}
		});

		// 版本
		matversion.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				// A null filter means the row has no material, so the version list is left
				// unfiltered.
				QFilter filter = MatUseCollectEditplugin.this.getMatVersionFilter(beforeF7SelectEvent);
				if (filter != null) {
					ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					listShowParameter.getListFilterParameter().getQFilters().add(filter);
				}
			}
		});

		// 仓位
		location.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				// A null filter means the lookup has already been cancelled for lack of a
				// warehouse.
				QFilter filter = MatUseCollectEditplugin.this.getlocationFilter(beforeF7SelectEvent);
				if (filter != null) {
					ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					listShowParameter.getListFilterParameter().getQFilters().add(filter);
				}
			}
		});

		// 产品组
		if(productgroup != null){
			// The product group and manufacturing org controls are null-checked before use; the
			// other controls are used directly.
			productgroup.addBeforeF7SelectListener(new BeforeF7SelectListener() {
				@Override
				public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
					QFilter[] filter = MatUseCollectEditplugin.this.getProGroupFilter(beforeF7SelectEvent);
					ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					listShowParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filter));
				}
			});
		}
	}

	/**
	 * Entity type name of the bill, passed to the permission lookup that lists manufacturing orgs.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * 初始化事件处理。
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Stores the app id of the opening form in the bill's appnum field, so each new bill
		// records which app created it.
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String appId = fsp.getAppId();
		this.getModel().setValue("appnum", appId);
	}

	/**
	 * 绑定数据前处理。
	 * @param e 事件。
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Custom show parameters seed the header: a non-empty, non-"0" value is written into the
		// field, while "0" clears it.
		String acctOrg = (String) formShowParameter.getCustomParam(ACCTORG);
		String costCenter = (String) formShowParameter.getCustomParam(COSTCENTER);
		String manuOrg = (String) formShowParameter.getCustomParam(MANUORG);
		// In the aca app, both the new button and the source audit date are hidden; in SCA only
		// the new button is hidden.
		String appNum = AppIdHelper.getCurAppNum(this.getView());
		// aca不能新建
		if ("aca".equalsIgnoreCase(appNum)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"srcauditdate"});
		}

		if (AppIdHelper.isSCA(this.getView())) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});
		}

		// Caching the accounting org makes it available to the lookup listeners, which read it
		// from the page cache.
		if (!StringUtils.isEmpty(acctOrg) && !"0".equals(acctOrg)) {
			this.getModel().setValue(ACCTORG, acctOrg);
			this.getPageCache().put(ACCTORG, acctOrg);
		}
		if ("0".equals(acctOrg)) {
			this.getModel().setValue(ACCTORG, null);
		}
		// A manufacturing org passed in is also locked, so the user cannot switch it.
		if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
			this.getView().setEnable(Boolean.FALSE, new String[]{MANUORG});
			this.getModel().setValue(MANUORG, manuOrg);
		}
		if ("0".equals(manuOrg)) {
			this.getModel().setValue(MANUORG, null);
		}
		// Unlike the orgs, the cost center has no "0" case: any non-empty value is written and the
		// field is locked.
		if (!StringUtils.isEmpty(costCenter)) {
			this.getView().setEnable(Boolean.FALSE, new String[]{COSTCENTER});
			this.getModel().setValue(COSTCENTER, costCenter);
		}
		// Only a bill opened in add-new status gets the manual entry source; existing bills keep
		// theirs.
		if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {// 增加单据时候
			this.getModel().setValue("source", "MANUALENTER");
		}

		// Clears the dirty flag so that the defaults set above do not count as user edits when
		// leaving the form.
		this.getModel().setDataChanged(false);
	}

	/**
	 * 绑定数据后处理。
	 * @param e 事件。
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// When the viewOnly custom parameter equals "view" (case ignored), editing buttons are
		// hidden and row and advanced-bar actions are disabled.
		String viewOnly = (String) getView().getFormShowParameter().getCustomParam("viewOnly");
		if ("view".equalsIgnoreCase(viewOnly)) {
			this.getView().setVisible(false, new String[] {"bar_new", "bar_modify", "bar_audit", "bar_traceup"});
			this.getView().setEnable(false, new String[] {"addrow", "delrow", "advconbaritemap", "advconbaritemap1"});
		}

		// Any source starting with SYSIMPORT locks the base info panel. Finer per-field locking
		// follows in setEnablePropBySource.
		String source = this.getModel().getDataEntity().getString("source");
		if (!StringUtils.isEmpty(source) && source.startsWith("SYSIMPORT")) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo"});
		}

		// showqty is the editable copy of qty on each row, and propertyChanged copies edits back
		// to qty. Example: a row with qty 5 shows 5, and entering 7 sets qty to 7.
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		for(int row = 0; row < entries.size(); row++){
			this.getModel().setValue("showqty", entries.get(row).getBigDecimal("qty"), row);
		}

		// The manufacturing org is shown only for a multi-factory accounting org, and field locks
		// are then applied by source.
		changManuorgStatus();
		// 根据不同的来源控制字段是否可编辑
		setEnablePropBySource();

		// Resets the dirty flag again because the row and visibility updates above must not mark
		// the bill as changed.
		this.getModel().setDataChanged(false);
	}

	/**
	 * 属性变化监听
	 * @param e 事件。
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 获取属性标识 属性名
		String name = e.getProperty().getName();

		// 获取修改数据所属分录行
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// Only the first change set entry is examined. For header fields its row index can be
		// negative, which is why the row-level cases return early in that case.
		switch (name) {
			case COSTCENTER:
				// Choosing a cost center copies its accounting org onto the bill; a cost center
				// without one leaves the org unchanged.
				DynamicObject costcenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
				if (costcenter != null) {
					DynamicObject accountorg = costcenter.getDynamicObject("accountorg");
					if (accountorg != null) {
						this.getModel().setValue(ACCTORG, accountorg);
					}
				}

				break;

			// A new material resets the row's unit and the enablement of version, auxiliary
			// property and lot rule from the material's settings.
			case "material":
				if (rowIndex < 0) {
					return;
				}
				DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
				if (material != null) {
					dealMatRelation(material, rowIndex);
				}
				break;
			case "showqty":
				if(rowIndex < 0){
					return;
				}
				BigDecimal showqty = (BigDecimal) this.getModel().getValue("showqty", rowIndex);
				this.getModel().setValue("qty", showqty, rowIndex);
				break;
			// Changing the bill status re-applies the source-based field locks.
			case "billstatus":
				this.setEnablePropBySource();
				break;
			// Changing the warehouse clears the row's location first, because a location from the
			// previous warehouse would not belong to the new one.
			case "warehouse":
				// 修改仓库，则清空仓位。
				this.getModel().setValue("location", null, rowIndex);
				DynamicObject warehouse = (DynamicObject) e.getChangeSet()[0].getNewValue();
				// The location field stays editable only when the new warehouse has locations
				// turned on; clearing the warehouse disables it.
				if (warehouse != null && warehouse.getBoolean("isopenlocation")) {
					this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"location"});
				} else {
					this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"location"});
				}
				break;
			// A new accounting org can change whether multi-factory applies, so manufacturing org
			// visibility is re-evaluated.
			case ACCTORG:
				changManuorgStatus();
				break;
			// Configured code and track number are filled from each other through
			// ConfigTrackHelper on the same row.
			case "configuredcode":
				// 根据配置号带出跟踪号。
				ConfigTrackHelper.setTrackValueByConfig(this.getView(), this.getModel(), rowIndex);
				break;
			case "tracknumber":
				// 根据跟踪号带出配置号。
				ConfigTrackHelper.setConfigValueByTrack(this.getView(), this.getModel(), rowIndex);
				break;
			default:
				break;
		}
	}

	/**
	 * 点击事件。
	 * @param evt 事件。
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Trace-up needs a source bill id; a bill without one only shows a tip.
		super.itemClick(evt);
		// 如果用户点击了上查按钮
		if ("bar_traceup".equals(evt.getItemKey())) {
			String sourcebillid = this.getModel().getDataEntity().getString("sourcebillid");
			if (StringUtils.isEmpty(sourcebillid)) {
				this.getView()
					.showTipNotification(
						ResManager.loadKDString("该单据不是从内部系统引入，不能上查。",
							"MatUseCollectEditplugin_11", "macc-sca-form", new Object[0]));
				return;
			}
			// The source bill type id and the single source bill id are handed to the source bill
			// viewer.
			String source = ((DynamicObject) this.getModel().getValue("srcbilltype")).getString("id");
			SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(sourcebillid));
		}
	}



	/**
	 * 引入数据前事件。
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Runs for each imported row. A missing app id cancels that row, because appnum would
		// otherwise be left unset.
		super.beforeImportData(e);
		// 获取应用标识
		String appId = this.getView().getFormShowParameter().getAppId();
		if (StringUtils.isEmpty(appId)) {
			e.setCancel(true);
			this.getView().showTipNotification(
				ResManager.loadKDString("未获取到应用标识，请重新引入", "MatUseCollectEditplugin_3", "macc-sca-form"));
			return;
		}

		// 导入数据的原始数据。
		Map<String, Object> importData = e.getSourceData();

		// 业务日期。
		Object bizdate = importData.get("bizdate");
		// 账簿日期。
		Object bookdate = importData.get("bookdate");

		// 当业务日期不为空且账簿日期为空时，账簿日期设置为业务日期值。
		if (bizdate != null && bookdate == null) {
			// A row that gives only a business date gets the same value as its book date; a book
			// date that is given is kept.
			importData.put("bookdate", bizdate);
		}
		// 设置应用标识。
		importData.put("appnum", appId);
	}

	/**
	 * 操作执行前。
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only unaudit is intercepted; all other operations pass through unchanged.
		super.beforeDoOperation(args);
		// 获取操作
		FormOperate source = (FormOperate) args.getSource();
		// 操作标识
		String operateKey = source.getOperateKey();

		if ("unaudit".equals(operateKey)) {
			// Collects the primary key of each entry row so the helper can check their allocation
			// state.
			Object[] entryids = this.getEntryPrimarykeyValues();
			boolean allNotAllocConfirm = MatUseHelper.isAllNotAllocConfirm(entryids);
			// When the helper returns true, the framework unaudit is cancelled and a confirm
			// dialog is shown instead. Its callback id "isDelete" is the one confirmCallBack
			// handles.
			if (allNotAllocConfirm) {
				args.setCancel(true);
				String msg = String.format(ResManager.loadKDString(
					"材料耗用归集单：%s已经进行分配，反审核会删除分配结果。确认反审核 ?",
					"MatUseCollectEditplugin_4", "macc-sca-form"),
					this.getModel().getValue("billno"));
				this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isDelete", this));
			}
		}
	}

	/**
	 * 根据核算组织和成本中心判断是否手工录入新增方式可用
	 * true为可用。否则，为不可用。
	 * @param acctOrgId 核算组织
	 * @param costCenterId 成本中心
	 */
	private boolean isManualNewAdd(String acctOrgId, String costCenterId) {
		QFilter orgFilter = null;
		QFilter costCenterFilter = null;
		List<QFilter> filters = new ArrayList<>();
		// 两者都为空时可用
		if (StringUtils.isEmpty(acctOrgId) && StringUtils.isEmpty(costCenterId)) {
			return true;
		}
		// 核算组织不是空，判断核算组织下是否有该新增方式。
		if (!StringUtils.isEmpty(acctOrgId)) {
			QFilter qFilter = MatUseHelper.getCostCenterQFilter(acctOrgId, "matcollectway", this.getView()
				.getFormShowParameter().getAppId());
			boolean exists = QueryServiceHelper.exists("bos_costcenter", new QFilter[]{qFilter});
			if (!exists) {
				this.getView().showErrorNotification(
					ResManager.loadKDString("所选核算组织下不存在材料耗用归集新增方式为手工录入的成本中心。",
						"MatUseCollectEditplugin_5", "macc-sca-form", new Object[0]));
				return false;
			}
			orgFilter = new QFilter("accountorg", "=", Long.valueOf(acctOrgId));
			filters.add(orgFilter);
		}
		// 成本中心不为空，判断成本中心下是否有对应的新增方式。
		if (!StringUtils.isEmpty(costCenterId)) {
			costCenterFilter = new QFilter("costcenter", "=", Long.valueOf(costCenterId));
			filters.add(costCenterFilter);
		}
		// 增加应用标识条件
		filters.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
		DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "matcollectway",
			filters.toArray(new QFilter[0]));
		if (sysParam == null) {
			return true;
		}
		// 按新增方式判断。
		switch (sysParam.getString("matcollectway")) {
			case "TPLIMPORT":
				this.getView().showErrorNotification(
					ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为模板引入。",
						"MatUseCollectEditplugin_6", "macc-sca-form", new Object[0]));
				break;
			case "APIINTERFACE":
				this.getView().showErrorNotification(
					ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为API接口。",
						"MatUseCollectEditplugin_7", "macc-sca-form", new Object[0]));
				break;
			case "INNERSYSIMPORT":
				this.getView().showErrorNotification(
					ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为内部系统引入。",
						"MatUseCollectEditplugin_8", "macc-sca-form", new Object[0]));
				break;
			case "MANUALENTER":
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * 操作执行后。
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 获取操作对象。
		FormOperate source = (FormOperate) args.getSource();
		// Any operation other than audit returns here. A successful audit refreshes the form so it
		// shows the saved state.
		String operateKey = source.getOperateKey();
		// 如果操作不为审核，直接返回。
		if (!"audit".equals(operateKey)) {
			return;
		}
		// 审核成功，刷新单据。
		if (args.getOperationResult().isSuccess()) {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 反审核确认对话框回调。
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Handles only the "isDelete" dialog raised in beforeDoOperation for unaudit.
		super.confirmCallBack(messageBoxClosedEvent);
		// 操作id
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("isDelete".equals(callBackId)) {
			// 结果
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// 获取值
			int value = result.getValue();

			// Runs the unaudit only when the result value equals MessageBoxResult.Yes; any other
			// answer leaves the bill as it is.
			if (MessageBoxResult.Yes.getValue() == value) {
				// 调用服务，执行反审核
				OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit",
					MatUseHelper.getEntity(this.getView().getFormShowParameter().getAppId()),
					new Object[]{this.getModel().getDataEntity().getPkValue()}, OperateOption.create());
				// The unaudit is run through the operation service on the entity chosen by app id,
				// so beforeDoOperation is not entered again and no second prompt appears.
				if (operationResult.isSuccess()) {
					this.getView().showSuccessNotification(
						ResManager.loadKDString("反审核成功。",
							"MatUseCollectEditplugin_9", "macc-sca-form", new Object[0]));
				} else {
					this.getView().showOperationResult(operationResult);
				}
				// Refreshes whether or not the unaudit succeeded, so the form reflects the stored
				// bill.
				this.getView().invokeOperation("refresh");
			}
		}
	}

	/**
	 * The listed fields are disabled for bills whose source is a
	 * system import. Other sources leave fields as they are.
	 */
	private void setEnablePropBySource() {
		// 生产领料
		String proMatGetDisableProps =
			"billno,bizdate,org,costcenter,biztype,material,matversion,auxpty,lotcoderule,showqty,warehouse,location,costobject";
		// 出库
		String outStorageDisableProps =
			"billno,bizdate,org,costcenter,biztype,material,lotcoderule,showqty,warehouse,location";
		// 业务来源
		String source = this.getModel().getDataEntity().getString("source");
		// 应用标识
		String appNum = AppIdHelper.getCurAppNum(this.getView());
		// aca：产品组也不可编辑
		if ("aca".equalsIgnoreCase(appNum)) {
			// In the aca app, product group is added only to the production list; the outbound
			// list does not get it.
			proMatGetDisableProps = proMatGetDisableProps + ",productgroup";
		}
		// Production issue, return and supplement sources share one list. Outbound stock leaves
		// version, auxiliary property and cost object out of its list.
		if ("SYSIMPORT_PROGET".equals(source) || "SYSIMPORT_PROBACK".equals(source)
			|| "SYSIMPORT_PROADD".equals(source)) {
			this.getView().setEnable(Boolean.FALSE, proMatGetDisableProps.split(","));
		} else if ("SYSIMPORT_OUT".equals(source)) {
			this.getView().setEnable(Boolean.FALSE, outStorageDisableProps.split(","));
			// For outbound sources, version and auxiliary property are instead set per row from
			// each row's material.
			ctrlVerAndAuxpty();
		}
	}

	/**
	 * 根据物料控制辅助属性和版本
	 */
	private void ctrlVerAndAuxpty() {
		// rowIndex is kept in step with each entry's position, so the enable calls hit the
		// matching grid row.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		int rowIndex = 0;
		for (DynamicObject entry : entryEntity) {
			DynamicObject material = (DynamicObject) entry.get("material");
			if (material == null) {
				// A row without a material keeps its current state; later rows are still set.
				rowIndex++;
				continue;
			}
			// Each row's version and auxiliary property fields are enabled or disabled according
			// to what BomRouterHelper reports for its material.
			this.getView().setEnable(Boolean.valueOf(BomRouterHelper.isEnableMatversion(material)), rowIndex,
				new String[]{"matversion"});
			this.getView().setEnable(Boolean.valueOf(BomRouterHelper.isEnableAuxprop(material)), rowIndex,
				new String[]{"auxpty"});
			rowIndex++;
		}
	}

	/**
	 * Returns one fixed group-type condition no matter which row or event is passed.
	 */
	private QFilter[] getProGroupFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		QFilter groupTypeFilter = new QFilter("grouptype", "=", '3');
		return new QFilter[] {groupTypeFilter};
	}

	private QFilter getlocationFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		// The row comes from the event, so the location list depends on the warehouse of the row
		// being edited.
		int row = beforeF7SelectEvent.getRow();
		Object warehouseObj = this.getModel().getValue("warehouse", row);
		// Without a warehouse there are no locations to list, so the user is told to pick one and
		// the lookup is cancelled.
		if (warehouseObj == null) {
			this.getView().showTipNotification(
				ResManager.loadKDString("请先选择仓库。", "MatUseCollectEditplugin_10", "macc-sca-form", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return null;
		}
		QFilter idFilter = null;
		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", row);
		// Allowed locations are the location ids in the warehouse's own entry rows.
		DynamicObjectCollection locations = warehouse.getDynamicObjectCollection("entryentity");
		List<Object> list = locations.stream().map(e -> e.get("location.id")).collect(Collectors.toList());
		// A warehouse without location rows yields the condition id = 0 instead of no filter, so
		// the list is not left open.
		if (CollectionUtils.isEmpty(list)) {
			idFilter = new QFilter("id", "=", 0L);
		} else {
			idFilter = new QFilter("id", "in", list);
		}
		return idFilter;
	}

	/**
	 * Limits versions to those of the row's material.
	 */
	private QFilter getMatVersionFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		int row = beforeF7SelectEvent.getRow();
		Object material = this.getModel().getValue("material", row);
		if (material != null) {
			return new QFilter("material", "=", ((DynamicObject) material).get("id"));
		}
		return null;
	}

	private QFilter[] getCostObjectQFilters(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject costcenter = getModel().getDataEntity().getDynamicObject(COSTCENTER);
		// The cost center is assumed non-null here, which the cost object listener checks before
		// calling. Status and product type are fixed values.
		QFilter costCenterFilter = new QFilter("costcenter", "=", costcenter.getPkValue());
		QFilter statusFilter = new QFilter("bizstatus", "=", 'A');
		QFilter typeQFilter = new QFilter("producttype", "=", "C");
		return new QFilter[] {costCenterFilter, statusFilter, typeQFilter};
	}


	/**
	 * 处理物料的辅助属性\批次\物料版本
	 * @param material
	 * @param rowIndex
	 */
	private void dealMatRelation(DynamicObject material, int rowIndex){
		//是否物料版本
		Boolean isEnableVersion =material.getBoolean("isenablematerialversion");
		//是否辅助属性
		boolean isuseauxpty =material.getBoolean("isuseauxpty");
		//是否批次控制
		boolean enablelot = MatUseHelper.isEnablelot(material);

		//带出单位
		Object unitid = material.get("baseunit.id");
		// The unit comes from the material's base unit. Version, auxiliary property and lot rule
		// are then enabled per row according to the material's flags.
		this.getModel().setValue("unit", unitid,rowIndex);
		this.getView().setEnable(isEnableVersion,rowIndex,"matversion");
		this.getView().setEnable(isuseauxpty, rowIndex,"auxpty");
		this.getView().setEnable(enablelot, rowIndex,"lotcoderule");
	}

	/**
	 * 获取归集的分录数据Id集合。
	 *
	 * @return Object[]
	 */
	private Object[] getEntryPrimarykeyValues() {
		// Primary keys of all entry rows, in row order, as passed to
		// MatUseHelper.isAllNotAllocConfirm.
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		return entryentity.stream().map(DataEntityBase::getPkValue).toArray();
	}


	/**
	 * 更改制造组织显示状态
	 */
	private void changManuorgStatus(){
		// The manufacturing org is shown only when an accounting org is set and has multi-factory
		// turned on; otherwise it is hidden.
		DynamicObject accountorg = (DynamicObject) this.getModel().getValue(ACCTORG);
		// 如果核算组织存在并且开启了多工厂业务。
		if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
			this.getView().setVisible(true, new String[] {MANUORG});
		} else {
			this.getView().setVisible(false, new String[] {MANUORG});
		}
	}

}
