/*
 * After binding, clears the changed flag and shows the "manuorg" field only when the bound "org"
 * is set and enabled for multiple factories; otherwise the field is hidden.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 入库差异结转分配在产品成本调整
 * 
 */
public class InProduceCostEditPlugin extends BaseOrgAndCostAccountListPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getModel().setDataChanged(false);
		changManuorgStatus();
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
