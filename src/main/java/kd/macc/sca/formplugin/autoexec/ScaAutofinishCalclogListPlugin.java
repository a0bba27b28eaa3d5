/*
 * Keeps an org filter and a cost account filter in step on a calculation log list.
 * filterContainerInit settles the accounting org, stores it in the page cache under accountorgId,
 * and fills the costaccount.name filter with that org's cost accounts. It also keeps its own args
 * so that it can be run again. When a search names an org.id, filterContainerSearchClick caches
 * the new org, clears costaccountId and runs filterContainerInit again with the saved args, so the
 * cost account list follows the org. The page cache is the state the two methods share.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class ScaAutofinishCalclogListPlugin extends AbstractListPlugin {
	
	private static final String TOOLBARAP = "toolbarap";
	
	private static final String BAR_RECALCULATE = "bar_recalculate";
	
	private static final String OP_RECALCULATE = "recalculate";
	
	private static final String SCA_AUTOFINISH_CALCLOG = "sca_autofinish_calclog";
	
	/**
	 * Set by filterContainerInit and reused by a search click, so init has to run before any
	 * search.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;


	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOLBARAP);
	}
	
	@Override
	public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
			super.filterContainerSearchClick(args);
			// Each customfilter entry carries parallel FieldName and Value lists, matched here by
			// index.
			Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent()
					.getFilterValues();
			List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
			if(customfilter==null || customfilter.isEmpty()){
				return;
			}
			String accountorgId = "";
			for (int i=0;i<customfilter.size();i++) {
				Map<String, List<Object>> filter = customfilter.get(i);
				List<Object> listFieldName = filter.get("FieldName");
				List<Object> listValue = filter.get("Value");
				// Entries with no value are skipped, so an org field left empty does not change
				// the cached org.
				if (CadEmptyUtils.isEmpty(listValue)) {
					continue;
				}

				for (int j = 0; j < listFieldName.size(); j++) {
					String fieldName = (String) listFieldName.get(j);

					// Only the first org.id found is used, and the method returns right after the
					// filters are rebuilt.
					if ("org.id".equals(fieldName)) {
						accountorgId = (String) listValue.get(j);
						this.getPageCache().put("accountorgId", accountorgId);
						this.getPageCache().put("costaccountId","");
						this.filterContainerInit(filterContainerInitArgs);
						return;
					}
				}
			}
	}



	/**
	 * Returns the entity name of the list's model, which OrgHelper uses to look up the accounting
	 * orgs.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}
	/**
	 * The org is chosen in this order: the cached org, then the current org if it has org function
	 * "10", then the first accounting org in the list, or org 0 (no cost account) when the list is
	 * empty. The choice is cached for later calls.
	 */
	@Override
	public void filterContainerInit(final FilterContainerInitArgs args) {
		List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
		// The args are saved before anything else, so a later search click can run this method
		// again with the same args.
		this.filterContainerInitArgs = args;
		String orgId = this.getPageCache().get("accountorgId");
		if (StringUtils.isBlank(orgId)) {
			Long currAcctOrg = RequestContext.get().getOrgId();
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg,
					"10");
			if (isAccounting) {
				orgId = currAcctOrg + "";
			} else if (acctOrgs.isEmpty()) {
				orgId = "0";
			} else {
				ComboItem comboItem = acctOrgs.get(0);
				orgId = comboItem.getValue();
			}
			this.getPageCache().put("accountorgId", orgId);
		}
		// The cached org id is parsed to Long; with org "0" the lookup asks for the cost accounts
		// of org 0 in the current app.
		List<ComboItem> costaccountItems = StartCostHelper.getCostAccountItems(Long.valueOf(orgId),
				AppIdHelper.getCurAppNum(this.getView()));

		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumnList) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem= commonFilterColumn.getComboItems();
            // Only the costaccount.name column changes: its items are cleared and replaced by the
            // cost accounts of the chosen org.
            if ("costaccount.name".equals(fieldName)) {
                listcomitem.clear();
                commonFilterColumn.setComboItems(costaccountItems);
			}
		}
	}

	
	
	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (BAR_RECALCULATE.equals(itemKey)) {

		}
	}



	@Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The null check means an operation that returns no result is skipped here.
        if (null != e.getOperationResult() && e.getOperationResult().isSuccess()) {
            switch (e.getOperateKey()) {
                case OP_RECALCULATE:
                    break;
                default:
                    break;
            }
        }
    }
	
}
