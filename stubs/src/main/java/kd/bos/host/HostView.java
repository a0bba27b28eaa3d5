// Part of the host stand-in: the view of a form the runner opens; it records what a user would see.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.entity.EntityMetadataCache;

public class HostView implements IListView {
    private static int pages;

    private final String pageId = "page" + (++pages);
    private final FormShowParameter parameter;
    private final HostModel model;
    private final IFormView parent;
    private final String kind;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> controlTypes = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    /** What a user would see: visible, enabled, messages, confirms, forms shown, ... */
    private final Map<String, Object> record = new LinkedHashMap<>();

    public HostView(FormShowParameter parameter, String entity, String kind, IFormView parent) {
        this.parameter = parameter;
        this.model = new HostModel(entity);
        this.kind = kind == null ? "form" : kind;
        this.parent = parent;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        model.addPropertyChangedListener(plugin::propertyChanged);
    }

    public String getKind() {
        return kind;
    }

    public Map<String, String> getControlTypes() {
        return controlTypes;
    }

    public Map<String, Object> getRecord() {
        return record;
    }

    @SuppressWarnings("unchecked")
    public synchronized List<Object> recorded(String kind) {
        return (List<Object>) record.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> keyed(String kind) {
        return (Map<String, Object>) record.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    public synchronized Map<String, Object> controlState(String key) {
        Map<String, Object> states = keyed("controls");
        @SuppressWarnings("unchecked")
        Map<String, Object> state = (Map<String, Object>) states.computeIfAbsent(key, k -> new LinkedHashMap<>());
        controlStates.put(key, state);
        return state;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public HostModel getHostModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    private String controlClass(String key) {
        String type = controlTypes.get(key);
        if (type == null) {
            if ("billlistap".equals(key)) {
                type = "kd.bos.list.BillList";
            } else if (key.startsWith("lab")) {
                type = "kd.bos.form.control.Label";
            } else if (key.contains("progressbar")) {
                type = "kd.bos.form.control.ProgressBar";
            } else if (key.startsWith("entryentity")) {
                type = "kd.bos.form.control.EntryGrid";
            } else if (model.getBasedataKeys().contains(key)) {
                type = "kd.bos.form.field.BasedataEdit";
            } else {
                type = "kd.bos.form.control.Control";
            }
        }
        return type.contains(".") ? type : "kd.bos.form.control." + type;
    }

    /** A new request: its controls are made anew, without the listeners of the earlier request. */
    public synchronized void dropControls() {
        controls.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            try {
                control = (Control) Class.forName(controlClass(key)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                control = new Control();
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public Map<String, String> getAll() {
                return cache;
            }
        };
    }

    public Map<String, String> getCache() {
        return cache;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            keyed("visible").put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            keyed("enabled").put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            keyed("enabled").put(key + "#" + row, enable);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        recorded("formsShown").add(parameter);
    }

    /** The forms shown, as the runner prints and answers them. */
    @SuppressWarnings("unchecked")
    public List<FormShowParameter> getFormsShown() {
        return (List<FormShowParameter>) (List<?>) recorded("formsShown");
    }

    private void notify(String type, String msg) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("type", type);
        n.put("message", msg);
        recorded("notifications").add(n);
    }

    @Override
    public void showTipNotification(String msg) {
        notify("tip", msg);
    }

    /**
     * The delay argument is ignored and the tip is only recorded, unlike the platform's view,
     * which uses the delay for how long the tip stays on screen; the same holds for
     * showSuccessNotification with a delay below.
     */
    @Override
    public void showTipNotification(String msg, Integer delay) {
        notify("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notify("error", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notify("success", msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        notify("success", msg);
    }

    @Override
    public void showMessage(String msg) {
        notify("message", msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        recorded("operationResults").add(result);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("message", msg);
        c.put("options", String.valueOf(options));
        c.put("callBackId", listener == null ? null : listener.getCallBackId());
        c.put("listener", listener);
        recorded("confirms").add(c);
    }

    @Override
    public void updateView() {
        recorded("updateView").add("*");
    }

    @Override
    public void updateView(String key) {
        recorded("updateView").add(key);
    }

    @Override
    public void updateView(String key, int row) {
        recorded("updateView").add(key + "#" + row);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** A form operation as the host runs it: beforeDoOperation, the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        recorded("operations").add(operateKey);
        FormOperate operate = "save".equals(operateKey) ? new kd.bos.entity.operate.Save(operateKey, option) : new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = null;
        String entity = "list".equals(kind) ? getBillFormId() : model.getDataEntityType().getName();
        if (!"refresh".equals(operateKey) && !Host.operationPlugins(entity, operateKey).isEmpty()
            || "save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)
            || "unaudit".equals(operateKey) || "delete".equals(operateKey)) {
            DynamicObject[] rows;
            if ("list".equals(kind)) {
                List<DynamicObject> found = new ArrayList<>();
                for (Object pk : selectedRows.getPrimaryKeyValues()) {
                    DynamicObject obj = Store.get().find(entity, pk);
                    if (obj != null) {
                        found.add(obj.copy());
                    }
                }
                rows = found.toArray(new DynamicObject[0]);
            } else {
                rows = new DynamicObject[]{model.getDataEntity()};
            }
            result = Operations.execute(entity, operateKey, rows, operate.getOption());
            recorded("operationResults").add(result);
        } else {
            result = new OperationResult();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result, selectedRows);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        record.put("returnedData", data);
    }

    @Override
    public void close() {
        record.put("closed", Boolean.TRUE);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public String getBillFormId() {
        String billFormId = parameter instanceof kd.bos.list.ListShowParameter
            ? ((kd.bos.list.ListShowParameter) parameter).getBillFormId() : null;
        return billFormId == null ? model.getDataEntityType().getName() : billFormId;
    }

    @Override
    public void refresh() {
        recorded("operations").add("refresh");
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    @Override
    public IListModel getListModel() {
        return () -> EntityMetadataCache.getDataEntityType(getBillFormId());
    }
}
