// Stand-in for the host platform's bill list control: the list view's selection, refreshes and cell values.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** The rows the list shows: its selection stands for them in the stand-in. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return getSelectedRows();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }

    public void setCellFieldValue(String field, int row, Object value) {
        state().put(field + "#" + row, value);
    }
}
