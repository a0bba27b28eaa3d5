// Part of the host stand-in: a list's filter panel - its common columns, the init, search and F7 events the host fires on the list plug-ins, and what the user sees of it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public final class FilterPanel {
    private final HostView view;
    private final List<FilterColumn> columns = new ArrayList<>();
    /** What the panel's values limit the list to: the defaults after an init, the searched values after a search. */
    private final List<QFilter> filters = new ArrayList<>();

    public FilterPanel(HostView view) {
        this.view = view;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    private List<AbstractListPlugin> plugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        }
        return out;
    }

    /** Builds the panel: columns given as field names or {fieldName, items: [{value, caption}]} (the items the host
     * fills from metadata); none given keeps the panel's columns. The list then loads with the columns' defaults. */
    public void init(JSONArray spec) {
        if (spec != null) {
            columns.clear();
            for (Object s : spec) {
                JSONObject c = s instanceof JSONObject ? (JSONObject) s : new JSONObject().fluentPut("fieldName", s);
                CommonFilterColumn column = new CommonFilterColumn();
                column.setFieldName(c.getString("fieldName"));
                for (Object i : c.containsKey("items") ? c.getJSONArray("items") : new JSONArray()) {
                    JSONObject item = (JSONObject) i;
                    column.getComboItems().add(new ComboItem(new LocaleString(item.getString("caption")), item.getString("value")));
                }
                columns.add(column);
            }
        }
        fireInit();
        filters.clear();
        for (FilterColumn c : columns) {
            addFilter(c.getFieldName(), ((CommonFilterColumn) c).getDefaultValues());
        }
    }

    private void fireInit() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
        for (AbstractListPlugin p : plugins()) {
            p.filterContainerInit(args);
        }
        show();
    }

    private void show() {
        Map<String, Object> panel = new LinkedHashMap<>();
        for (FilterColumn c : columns) {
            CommonFilterColumn column = (CommonFilterColumn) c;
            List<String> items = new ArrayList<>();
            for (ComboItem item : column.getComboItems()) {
                items.add(item.getValue() + "=" + item.getCaption());
            }
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("items", items);
            shown.put("defaults", new ArrayList<>(column.getDefaultValues()));
            panel.put(column.getFieldName(), shown);
        }
        view.getRecord().put("filterPanel", panel);
    }

    /** A search: the user picks values ([{field, value}], the other columns keep their defaults); the host rebuilds the
     * panel with the picks, then fires the search with every column's value (as the plug-ins leave it). The list then loads with the searched values. */
    public void search(JSONArray picks) {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (FilterColumn c : columns) {
            values.put(c.getFieldName(), new ArrayList<>(((CommonFilterColumn) c).getDefaultValues()));
        }
        for (Object p : picks) {
            JSONObject pick = (JSONObject) p;
            Object v = pick.get("value");
            values.put(pick.getString("field"), new ArrayList<>(v instanceof JSONArray ? ((JSONArray) v).toJavaList(String.class)
                : java.util.Collections.singletonList(String.valueOf(v))));
        }
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            for (FilterColumn c : columns) {
                if (c.getFieldName().equals(e.getKey())) {
                    ((CommonFilterColumn) c).setSelectValue(new ArrayList<>(e.getValue()));
                }
            }
            e.getValue().removeIf(v -> v == null || "".equals(v));
            if (!e.getValue().isEmpty()) {
                Map<String, List<Object>> f = new LinkedHashMap<>();
                // the search names a base-data column by its id ("costcenter.name" -> "costcenter.id")
                f.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(idField(e.getKey()))));
                f.put("Value", e.getValue());
                custom.add(f);
            }
        }
        fireInit();
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(filterValues));
        for (AbstractListPlugin p : plugins()) {
            p.filterContainerSearchClick(args);
        }
        show();
        filters.clear();
        Map<String, Object> searched = new LinkedHashMap<>();
        for (Map<String, List<Object>> f : custom) {
            searched.put(String.valueOf(f.get("FieldName").get(0)), f.get("Value"));
            addFilter(String.valueOf(f.get("FieldName").get(0)), f.get("Value"));
        }
        view.getRecord().put("searchValues", searched);
    }

    /** A combo column filters on the id of its base data ("org.name" -> "org.id"); blank values filter nothing. */
    private void addFilter(String field, List<Object> values) {
        List<Object> set = new ArrayList<>(values);
        set.removeIf(v -> v == null || "".equals(v));
        if (!set.isEmpty()) {
            filters.add(new QFilter(idField(field), "in", set));
        }
    }

    private static String idField(String field) {
        return field.contains(".") ? field.substring(0, field.lastIndexOf('.')) + ".id" : field;
    }

    /** Opening the F7 of a panel field: the list plug-ins limit it. */
    public void f7(String field) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(field);
        for (AbstractListPlugin p : plugins()) {
            p.filterContainerBeforeF7Select(evt);
        }
        Map<String, Object> f7 = new LinkedHashMap<>();
        f7.put("field", field);
        f7.put("filters", new ArrayList<>(evt.getQfilters()));
        view.recorded("filterF7").add(f7);
    }
}
