/*
 * Shows one legality-check result detail record read-only. initialize turns the entryId custom
 * parameter into the bill's primary key in VIEW status. beforeBindData shows the cost object
 * columns only when some entry row has a cost object.
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 成本核算合法性检查结果明细
 */
public class CalCheckResultDetailEditPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        Long entryId = (Long) this.getView().getFormShowParameter().getCustomParam("entryId");
        // An entryId of 0 returns before the key and status are set, and before super.initialize()
        // runs.
        if (entryId.longValue() == 0L) {
            return;
        }
        param.setPkId(entryId);
        param.setStatus(OperationStatus.VIEW);
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 有成本核算对象数据时才显示成本核算对象列
        DynamicObjectCollection dynCols = this.getModel().getDataEntity().
            getDynamicObjectCollection("entryentity");
        boolean flag = false;
        IDataEntityProperty property = this.getModel().getProperty("costobject");
        // A form without a costobject field keeps its designed column visibility.
        if (property == null) {
            return;
        }
        // flag can only turn true, so a single row with a non-empty cost object id makes both
        // columns visible, and an empty entry collection hides them.
        for (DynamicObject dyn : dynCols) {
            Long costobject = dyn.getLong("costobject.id");
            if (!CadEmptyUtils.isEmpty(costobject)) {
                flag = true;
            }
        }
        this.getView().setVisible(flag, new String[]{"costobject"});
        this.getView().setVisible(flag, new String[]{"costobjectname"});

    }

}
