// Stand-in for the host platform's common filter-panel column: its combo items, default values and the user's selection.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();
    /** What the user has picked; the host keeps it private (the sibling app reads it by reflection). */
    private List<Object> selectValue;

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = new ArrayList<>(Collections.singletonList(defaultValue));
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setSelectValue(List<Object> selectValue) {
        this.selectValue = selectValue;
    }
}
