// Stand-in for the sibling costing app's search-up helper: opens the source bills of a bill - one in a bill form, several in a list.
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class SrcBillShowerUtils {
    private SrcBillShowerUtils() {
    }

    public static void showSearchUpBill(IFormView view, String entityId, List<?> ids) {
        FormShowParameter param;
        if (ids.size() == 1) {
            param = new BillShowParameter();
            param.setFormId(entityId);
            param.setPkId(ids.get(0));
        } else {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(entityId);
            list.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
            param = list;
        }
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
