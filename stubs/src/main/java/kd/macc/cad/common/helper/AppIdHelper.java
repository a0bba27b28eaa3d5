// Stand-in for the sibling costing app's app-id helper: the app a form runs in, and the filter on a record's appnum.
package kd.macc.cad.common.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public final class AppIdHelper {
    private AppIdHelper() {
    }

    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }

    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appNum = getCurAppNum(view);
        return appNum == null || appNum.trim().isEmpty() ? "sca" : appNum;
    }

    public static boolean isSCA(IFormView view) {
        return "sca".equals(getCurAppNumAndDefaultSca(view));
    }

    public static QFilter getAppIdFilter(IFormView view) {
        return new QFilter("appnum", "=", getCurAppNumAndDefaultSca(view));
    }

    public static void setAppIdWhenAddNew(IFormView view, IDataModel model) {
        if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            model.setValue("appnum", getCurAppNumAndDefaultSca(view));
        }
    }
}
