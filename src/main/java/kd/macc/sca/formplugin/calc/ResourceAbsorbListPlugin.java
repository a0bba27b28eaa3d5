/*
 * Scopes the resource-absorb list to the first accounting org in the org cache. Cost-account
 * choices come from that org. When the org uses multiple factories, the manufacturing-org filter
 * column gets the user's permitted manufacturing orgs, and setFilter applies a matching permission
 * condition.
 */
package kd.macc.sca.formplugin.calc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 资源吸收列表插件，按核算组织过滤成本账簿与制造组织
 */
public class ResourceAbsorbListPlugin  extends BaseOrgAndCostAccountListPlugin{
    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // Only the first selected org decides the cost accounts; with no org the combo is empty.
        if(!CadEmptyUtils.isEmpty(orgId)) {
            Long id =  Long.valueOf(orgId.get(0).toString());
            return StartCostHelper.getCostAccountItems(id, AppIdHelper.getCurAppNum(getView()));
        }
        return new ArrayList<>();
    }

    /**
     * 过滤面板初始化事件, 为普通过滤字段增加下拉选项
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            CommonFilterColumn commonFilterColumn  = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();

           	List<Object> orgIdList = getOrgCache();
			if(!CadEmptyUtils.isEmpty(orgIdList)) {
				String orgId = orgIdList.get(0).toString();
				// The manufacturing-org column is rebuilt only for multi-factory orgs; other orgs
				// keep its designed items.
				if ("costobject.manuorg.number".equals(fieldName)) {//制造组织
					if(StringUtils.isEmpty(orgId)) {
						getView().showTipNotification(ResManager.loadKDString("当前用户没有有权限的核算组织权限",
								"ResourceAbsorbListPlugin_0", "macc-sca-form"));
						// Returning here stops the loop, so filter columns after this one are not
						// processed.
						return;
					}
					if(!OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId))) {
						continue;
					}
					// The old items are cleared before the lookup; if no permitted orgs come back,
					// the column keeps an empty list and no default.
					listcomitem.clear();
					List<ComboItem> comboItems = getManuOrgComboItemsList(Long.valueOf(orgId));
					if (!CollectionUtils.isEmpty(comboItems)) {
						commonFilterColumn.setComboItems(comboItems);
						ComboItem item = comboItems.get(0);
						commonFilterColumn.setDefaultValue(item.getValue());
					}
				}
			}
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {    	
    	QFilter manuOrgQFilter = getManuOrgQFilter();
    	if(manuOrgQFilter != null) {
    		e.getQFilters().add(manuOrgQFilter);
    	}
    }
    
    protected List<ComboItem> getManuOrgComboItemsList(Long orgId) {
    	return ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(), getView().getFormShowParameter().getAppId());
    }
    
    /**
     * Builds a manufacturing-org condition only when no manufacturing org is cached and the first
     * cached accounting org is multi-factory. Id 0 is always admitted: permitted ids [5, 7] become
     * "in [5, 7, 0]", and no permitted ids give "= 0". In every other case it returns null and the
     * list is not narrowed.
     */
    @Override
	protected QFilter getManuOrgQFilter() {
		QFilter manuOrgQf = null;
		// 默认制造组织权限
		String manuOrgId = getPageCache().get("manuorg");
		List<Object> orgIdList = getOrgCache();
		
		if (StringUtils.isEmpty(manuOrgId) && !CadEmptyUtils.isEmpty(orgIdList)) {
			Long orgIdL = Long.valueOf(String.valueOf(orgIdList.get(0)));
			if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
				List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL,
						getBillEntityId());
				
				if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
					userHasPermProOrgsByAccOrg.add(0L);
					manuOrgQf = new QFilter("costobject.manuorg.id", "in", userHasPermProOrgsByAccOrg);
				}else {
					manuOrgQf = new QFilter("costobject.manuorg.id", "=", 0L);
				}
			}
		}
		return manuOrgQf;
	}
}
