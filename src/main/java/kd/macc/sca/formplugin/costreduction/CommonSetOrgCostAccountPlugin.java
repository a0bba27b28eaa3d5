/*
 * Prefills a new cost-reduction bill with the org, cost account and period passed by the list
 * plugin as custom parameters, then configures the prdorg field from the restoredimension
 * parameter. afterCreateNewData copies each parameter only when it is non-null, and beforeBindData
 * decides the field's visibility and whether it is mandatory.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本还原组织和成本帐簿 选择界面，表单插件
 */
public class CommonSetOrgCostAccountPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        BillShowParameter fsp = (BillShowParameter)this.getView().getFormShowParameter();
        Object org = fsp.getCustomParam("org");
        Object costaccount = fsp.getCustomParam("costaccount");
        Object period = fsp.getCustomParam("period");

        if (org != null) {
            this.getModel().setValue("org", org);
        }
        if (costaccount != null) {
            this.getModel().setValue("costaccount", costaccount);
        }
        // Period is copied only when the bill's model has a period property, so bills without that
        // field skip it.
        if ((period != null) && (this.getModel().getProperty("period") != null)) {
            this.getModel().setValue("period", period);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String restoredimension =
            (String) this.getView().getFormShowParameter().getCustomParam("restoredimensioncache");
        // With no dimension passed, prdorg is shown but left optional; B shows it as mandatory and
        // any other value hides it.
        if (CadEmptyUtils.isEmpty(restoredimension)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"prdorg"});
        } else {
            if ("B".equals(restoredimension)) { // 按生产组织
                this.getView().setVisible(Boolean.TRUE, new String[] {"prdorg"});
                ((BasedataEdit)this.getControl("prdorg")).setMustInput(true);
            } else { // 按组织
                this.getView().setVisible(Boolean.FALSE, new String[] {"prdorg"});
            }
        }
    }
}
