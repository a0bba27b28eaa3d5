/*
 * A dialog that returns the chosen begindate and enddate to the form that opened it when btnok is
 * clicked, then closes itself.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;

/**
 *
 * 销售订单同步日志时间参数设置
 *
 */
public class SalOrderLogSyncTimePlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 绑定按钮
        Button confirm = this.getView().getControl("btnok");
        // The listener is attached here so that click below receives btnok presses.
        confirm.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if (key.equals("btnok")) {
            HashMap<String, Object> returnData = new HashMap<>();
            Date beginDate = (Date) this.getModel().getValue("begindate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            // The parent receives both dates under the same keys as the model fields they were
            // read from.
            returnData.put("begindate", beginDate);
            returnData.put("enddate", endDate);

            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
