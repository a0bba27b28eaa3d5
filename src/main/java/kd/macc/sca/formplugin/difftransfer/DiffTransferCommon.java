/*
 * Opens drill-down results in a new main tab: one id opens that bill in view mode, and any other
 * count opens a list of the entity filtered to the ids.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 差异结转公共方法
 */
public class DiffTransferCommon {

    /**
     * 下查单据：只有一张时打开该单据查看，多张时打开列表，按查到的单据和查询条件过滤
     */
    public static void showBillByPkId(IFormView view, String entityId, Set<Long> pkIds, List<QFilter> qfList) {
        // Exactly one id opens the bill itself, and qfList is ignored on this path.
        if (pkIds.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entityId);
            bill.setPkId(pkIds.iterator().next());
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(bill);
            return;
        }
        // An empty pkIds also takes this list path, along with sets of two or more ids.
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId(entityId);
        list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pkIds));
        // The caller's filters are added to the list filter alongside the id filter.
        list.getListFilterParameter().getQFilters().addAll(qfList);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(list);
    }
}
