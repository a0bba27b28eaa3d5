/*
 * Before data binding, hides one of two field sets by the sourcetype value: the resource,
 * operation and description fields when it is "F", otherwise outputbillno and businessdate.
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * @Description 吸收差异信息编辑
 */
public class AbsorbCostEditPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String sourceType = (String) this.getModel().getValue("sourcetype");
        // A null sourcetype is not "F", so it takes the else branch.
        boolean isFactOutPutBill = "F".equals(sourceType);
        // 完工产品入库单逻辑
        if (isFactOutPutBill) {
            this.getView().setVisible(false, new String[]{"bizdate", "resource", "resuorcename", "resourceusebillno",
                "resourceuserow", "opra", "basedatapropfield5", "description"});
        } else {
            this.getView().setVisible(false, new String[]{"outputbillno", "businessdate"});
        }
    }

}
