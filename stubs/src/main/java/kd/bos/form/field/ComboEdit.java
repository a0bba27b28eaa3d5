// Stand-in for the host platform's combo field: the items it offers are recorded in the view.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        state().put("comboItems", items);
    }
}
