// The start of the program: the host's part. Seeds the store from a scenario, creates the product's plug-ins,
// fires the events a user's actions would fire, and prints what came of it as JSON.
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public final class Runner {
    private final JSONObject scenario;
    private final Map<String, Object> output = new LinkedHashMap<>();
    private HostView view;
    private FilterPanel filterPanel;

    public Runner(JSONObject scenario) {
        this.scenario = scenario;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner scenario.json");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Map<String, Object> out = run(text);
        System.out.println(Json.print(out));
        System.exit(out.containsKey("error") ? 1 : 0);
    }

    /** Runs one scenario and answers what happened. */
    public static Map<String, Object> run(String scenarioJson) {
        return new Runner(JSON.parseObject(scenarioJson)).run();
    }

    public Map<String, Object> run() {
        Host.reset();
        RequestContext.reset(scenario.getLongValue("user") == 0 ? 1L : scenario.getLongValue("user"), scenario.getLongValue("org"));
        try {
            seed();
            if (scenario.containsKey("form")) {
                runForm(scenario.getJSONObject("form"));
            } else if (scenario.containsKey("call")) {
                output.put("result", call(scenario.getJSONObject("call")));
            } else if (scenario.containsKey("task")) {
                runTask(scenario.getJSONObject("task"));
            } else if (scenario.containsKey("report")) {
                output.put("report", report(scenario.getJSONObject("report")));
            }
        } catch (Throwable ex) {
            Throwable cause = ex instanceof java.lang.reflect.InvocationTargetException ? ex.getCause() : ex;
            output.put("error", cause.getClass().getName() + ": " + cause.getMessage());
            cause.printStackTrace();
        }
        finish();
        return output;
    }

    private void seed() {
        if (scenario.containsKey("now")) {
            kd.bos.servicehelper.TimeServiceHelper.setNow(Values.toDate(scenario.getString("now")));
        }
        if (scenario.containsKey("locks")) {
            for (String key : scenario.getJSONArray("locks").toJavaList(String.class)) {
                kd.bos.dlock.DLock.holdElsewhere(key);
            }
        }
        JSONObject services = scenario.getJSONObject("services");
        if (services != null) {
            for (String key : services.keySet()) {
                Host.SERVICES.put(key, Json.plain(services.get(key)));
            }
        }
        JSONArray operations = scenario.getJSONArray("operations");
        if (operations != null) {
            for (Object o : operations) {
                JSONObject op = (JSONObject) o;
                Host.OPERATIONS.computeIfAbsent(op.getString("entity") + "/" + op.getString("operation"), k -> new ArrayList<>())
                    .addAll(op.getJSONArray("plugins").toJavaList(String.class));
            }
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object record : data.getJSONArray(entity)) {
                    Store.get().seed(entity, Json.toObject((JSONObject) record, entity));
                }
            }
        }
    }

    private static HostView newView(JSONObject form, HostView parent) {
        String kind = form.getString("kind");
        FormShowParameter param = "list".equals(kind) ? new ListShowParameter()
            : "bill".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        String entity = form.getString("entity");
        param.setFormId(form.containsKey("formId") ? form.getString("formId") : "list".equals(kind) ? "bos_list" : entity);
        if (param instanceof ListShowParameter) {
            ((ListShowParameter) param).setBillFormId(entity);
            ((ListShowParameter) param).setLookUp(form.getBooleanValue("lookUp"));
        }
        param.setAppId(form.getString("appId"));
        if (form.containsKey("status")) {
            param.setStatus(OperationStatus.valueOf(form.getString("status")));
        }
        param.setPkId(form.get("pk"));
        if (form.containsKey("customParams")) {
            for (Map.Entry<String, Object> e : form.getJSONObject("customParams").entrySet()) {
                Object v = Json.plain(e.getValue());
                param.setCustomParam(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
        HostView v = new HostView(param, entity, kind, parent);
        HostModel model = v.getHostModel();
        if (form.containsKey("basedata")) {
            model.getBasedataKeys().addAll(form.getJSONArray("basedata").toJavaList(String.class));
        }
        if (form.containsKey("multibasedata")) {
            model.getMultiBasedataKeys().addAll(form.getJSONArray("multibasedata").toJavaList(String.class));
            model.getBasedataKeys().addAll(model.getMultiBasedataKeys());
        }
        if (form.containsKey("entries")) {
            JSONObject entries = form.getJSONObject("entries");
            for (String entry : entries.keySet()) {
                for (String field : entries.getJSONArray(entry).toJavaList(String.class)) {
                    model.getFieldEntry().put(field, entry);
                }
            }
        }
        if (form.containsKey("controls")) {
            JSONObject controls = form.getJSONObject("controls");
            for (String key : controls.keySet()) {
                v.getControlTypes().put(key, controls.getString(key));
            }
        }
        if (form.containsKey("cache")) {
            // the page cache as earlier requests of the same page left it (the host creates the plug-ins anew per request)
            form.getJSONObject("cache").forEach((k, x) -> v.getCache().put(k, String.valueOf(x)));
        }
        DynamicObject data;
        if (form.containsKey("pk") && Store.get().find(entity, form.get("pk")) != null) {
            data = Store.get().find(entity, form.get("pk")).copy();
        } else {
            data = Json.toObject(form.containsKey("values") ? form.getJSONObject("values") : new JSONObject(), entity);
            if ("bill".equals(kind) && data.getPkValue() == null) {
                data.setPkValue(0L); // a new bill's primary key, as the host gives it
            }
        }
        resolveBasedata(data, model);
        for (String key : model.getMultiBasedataKeys()) {
            data.set(key, model.toMultiBasedata(key, data.get(key)));
        }
        for (Object key : form.containsKey("locale") ? form.getJSONArray("locale") : new JSONArray()) { // multi-language texts
            data.set((String) key, new kd.bos.dataentity.entity.LocaleString(data.getString((String) key)));
        }
        model.setDataEntity(data);
        if (form.containsKey("selection")) {
            for (Object pk : form.getJSONArray("selection")) {
                // a row of an entry list is {"id": bill, "entry": entry row}
                boolean entryRow = pk instanceof JSONObject && ((JSONObject) pk).containsKey("entry");
                ListSelectedRow row = new ListSelectedRow(Json.toValue(entryRow ? ((JSONObject) pk).get("id") : pk, entity));
                if (entryRow) {
                    row.setEntryPrimaryKeyValue(Values.toLong(((JSONObject) pk).get("entry")));
                }
                DynamicObject bill = Store.get().find(entity, row.getPrimaryKeyValue());
                row.setBillNo(bill == null ? null : bill.getString("billno"));
                v.getSelectedRows().add(row);
            }
        }
        return v;
    }

    /** Base-data ids held under the model's base-data keys become records, in the header and in entry rows. */
    private static void resolveBasedata(DynamicObject data, HostModel model) {
        for (Map.Entry<String, Object> e : new ArrayList<>(data.getValues().entrySet())) {
            if (e.getValue() instanceof Long && model.getBasedataKeys().contains(e.getKey())) {
                data.set(e.getKey(), DynamicObject.resolve(e.getValue()));
            } else if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    resolveBasedata(row, model);
                }
            }
        }
    }

    private void runForm(JSONObject form) throws ReflectiveOperationException {
        HostView parent = form.containsKey("parent") ? newView(form.getJSONObject("parent"), null) : null;
        view = newView(form, parent);
        Object plugins = form.get("plugins") != null ? form.get("plugins") : form.get("plugin");
        List<String> names = plugins instanceof JSONArray ? ((JSONArray) plugins).toJavaList(String.class)
            : plugins == null ? new ArrayList<>() : java.util.Collections.singletonList(String.valueOf(plugins));
        for (String name : names) {
            view.addPlugin((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        JSONArray events = scenario.getJSONArray("events");
        if (events == null) {
            events = JSON.parseArray("[{\"type\":\"open\"}]");
        }
        // the host runs no action on a page whose opening check it did not pass, whether or not the scenario opens it
        if ((events.isEmpty() || !"open".equals(events.getJSONObject(0).getString("type"))) && !preOpen()) {
            return;
        }
        for (Object e : events) {
            if (!fire((JSONObject) e)) {
                break;
            }
        }
    }

    /** The list's filter panel, built by the first filterInit event. */
    private FilterPanel panel() {
        if (filterPanel == null) {
            filterPanel = new FilterPanel(view);
        }
        return filterPanel;
    }

    private List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(view.getPlugins());
    }

    /** The view's plug-ins of one kind (list or bill plug-ins), for the events only they hear. */
    private <T> List<T> plugins(Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (kind.isInstance(p)) {
                out.add(kind.cast(p));
            }
        }
        return out;
    }

    /** Fires one event; false stops the scenario (an opening that was cancelled). */
    private boolean fire(JSONObject e) throws ReflectiveOperationException {
        String type = e.getString("type");
        String key = e.getString("key");
        if (!"open".equals(type)) {
            newRequest();
        }
        switch (type) {
            case "open":
                return open();
            case "setValue":
                Object value = Json.toValue(e.get("value"), key);
                if (e.containsKey("row")) {
                    clickRow(key, e.getIntValue("row"));
                    view.getModel().setValue(key, value, e.getIntValue("row"));
                } else {
                    view.getModel().setValue(key, value);
                }
                break;
            case "click": {
                Control control = view.getControl(key);
                BeforeClickEvent before = new BeforeClickEvent(control);
                for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                    l.beforeClick(before);
                }
                if (!before.isCancel()) {
                    for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                        l.click(new EventObject(control));
                    }
                }
                break;
            }
            case "itemClick": {
                Control control = view.getControl(e.containsKey("toolbar") ? e.getString("toolbar") : "toolbarap");
                String op = e.containsKey("operationKey") ? e.getString("operationKey") : "";
                BeforeItemClickEvent before = new BeforeItemClickEvent(control, key, op);
                for (AbstractFormPlugin p : plugins()) {
                    p.beforeItemClick(before);
                }
                if (!before.isCancel()) {
                    for (AbstractFormPlugin p : plugins()) {
                        p.itemClick(new ItemClickEvent(control, key, op));
                    }
                    if (op != null && !op.isEmpty()) {
                        view.invokeOperation(op);
                    }
                }
                break;
            }
            case "operation":
                view.invokeOperation(key);
                break;
            case "f7":
                clickRow(key, e.containsKey("row") ? e.getIntValue("row") : -1);
                f7(key, e.containsKey("row") ? e.getIntValue("row") : -1, e.getString("entity"));
                break;
            case "hyperLinkClick":
                hyperLinkClick(key, e.getString("field"), e.getIntValue("row"));
                break;
            case "progress":
                progress(key);
                break;
            case "packageData": { // a list cell of column key with text value: is it shown as a link?
                kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.ColumnDesc(key), e.get("value"));
                for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
                    p.packageData(cell);
                }
                view.recorded("cellLinks").add(!cell.getNoLinkKey().contains(key));
                break;
            }
            case "await":
                ThreadPoolsHost.awaitAll();
                break;
            case "setFilter":
                setFilter();
                break;
            case "filterInit":
                panel().init(e.getJSONArray("columns"));
                setFilter();
                break;
            case "filterSearch":
                panel().search(e.getJSONArray("values"));
                setFilter();
                break;
            case "filterF7":
                panel().f7(e.getString("field"));
                break;
            case "showBill":
                showBill(e.get("pk"));
                break;
            case "createListColumns": { // the list's columns (field keys) are built: the plug-ins may freeze some
                kd.bos.form.events.BeforeCreateListColumnsArgs columns = new kd.bos.form.events.BeforeCreateListColumnsArgs(view);
                for (Object c : e.getJSONArray("columns")) {
                    columns.getListColumns().add(new kd.bos.list.ListColumn(String.valueOf(c)));
                }
                for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
                    p.beforeCreateListColumns(columns);
                }
                for (kd.bos.list.IListColumn c : columns.getListColumns()) {
                    if (c.isFixed()) {
                        view.recorded("fixedColumns").add(c.toString());
                    }
                }
                break;
            }
            case "import":
                importData(e.getJSONObject("sourceData"), e.getJSONArray("basedata"));
                break;
            case "confirm":
                answerConfirm(e.getString("callBackId"), MessageBoxResult.valueOf(e.getString("result")));
                break;
            case "close": { // the user closes the form: its plug-ins may cancel
                kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(view);
                for (AbstractFormPlugin p : plugins()) {
                    p.beforeClosed(before);
                }
                if (!before.isCancel()) {
                    view.close();
                }
                break;
            }
            case "closed": // returnData as plain JSON; returnValues a map of store values (Longs, dates); returnRecord a record
                childClosed(e.getString("actionId"), e.containsKey("returnRecord") ? Json.toObject(e.getJSONObject("returnRecord"), "returnRecord")
                    : e.containsKey("returnValues") ? new java.util.HashMap<>(Json.toObject(e.getJSONObject("returnValues"), "returnValues").getValues())
                    : Json.plain(e.get("returnData")));
                break;
            default:
                throw new IllegalArgumentException("unknown event type: " + type);
        }
        return true;
    }

    /** The opening check: false when a plug-in cancels the opening. */
    private boolean preOpen() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view.getFormShowParameter());
        for (AbstractFormPlugin p : plugins()) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            view.getRecord().put("openCancelled", pre.getCancelMessage() == null ? "" : pre.getCancelMessage());
        }
        return !pre.isCancel();
    }

    /** Each user action after the opening is a new request: the controls are new, and the plug-ins register their
     * listeners anew on the page cache as it stands. */
    private void newRequest() {
        view.dropControls();
        EventObject evt = new EventObject(view);
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(evt);
        }
    }

    /** A user's click in an entry row makes it its entry's current row. */
    private void clickRow(String key, int row) {
        String entry = row < 0 ? null : view.getHostModel().entryOf(key, row);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, row);
        }
    }

    private boolean open() {
        if (!preOpen()) {
            return false;
        }
        EventObject evt = new EventObject(view);
        for (AbstractFormPlugin p : plugins()) {
            p.initialize();
        }
        // the data is loaded by the primary key the show parameter holds after initialize
        Object pk = view.getFormShowParameter().getPkId();
        DynamicObject stored = pk == null ? null : Store.get().find(view.getModel().getDataEntityType().getName(), pk);
        if (stored != null && !Values.same(pk, view.getModel().getDataEntity().getPkValue())) {
            view.getHostModel().setDataEntity(stored.copy());
        }
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(evt);
        }
        boolean isNew = view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW && view.getFormShowParameter().getPkId() == null;
        if ("list".equals(view.getKind())) {
            setFilter();
        } else if (isNew) {
            BizDataEventArgs create = new BizDataEventArgs(view);
            for (AbstractFormPlugin p : plugins()) {
                p.createNewData(create);
            }
            if (create.getDataEntity() instanceof DynamicObject) {
                view.getHostModel().setDataEntity((DynamicObject) create.getDataEntity());
            }
            for (AbstractFormPlugin p : plugins()) {
                p.afterCreateNewData(evt);
            }
        } else {
            for (AbstractFormPlugin p : plugins()) {
                p.afterLoadData(evt);
            }
        }
        for (AbstractFormPlugin p : plugins()) {
            p.beforeBindData(evt);
        }
        for (AbstractFormPlugin p : plugins()) {
            p.afterBindData(evt);
        }
        return true;
    }

    /** The list's filter: the plug-ins' QFilters, and the rows of the bill entity they and the filter panel let through. */
    private void setFilter() {
        SetFilterEvent filter = new SetFilterEvent();
        for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
            p.setFilter(filter);
        }
        view.getRecord().put("listFilters", new ArrayList<>(filter.getQFilters()));
        view.getRecord().put("listOrderBy", filter.getOrderBy());
        List<QFilter> all = new ArrayList<>(filter.getQFilters());
        if (filterPanel != null) {
            all.addAll(filterPanel.getFilters());
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Query.rows(view.getBillFormId(), "id", all.toArray(new QFilter[0]),
            filter.getOrderBy(), -1)) {
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        view.getRecord().put("listRows", ids);
    }

    /** Opening the F7 of a base-data field: its listeners limit or cancel the list about to open; given the
     * field's entity, the ids of the records the list would show. */
    private void f7(String key, int row, String entity) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(view.getControl(key), key, row, list);
        for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) view.getControl(key)).getBeforeF7SelectListeners())) {
            l.beforeF7Select(evt);
        }
        Map<String, Object> f7 = new LinkedHashMap<>();
        f7.put("key", key);
        f7.put("cancel", evt.isCancel());
        f7.put("filters", new ArrayList<>(list.getListFilterParameter().getQFilters()));
        f7.put("customParams", list.getCustomParams());
        f7.put("formId", list.getFormId());
        if (entity != null && !evt.isCancel()) {
            f7.put("rows", kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(entity,
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null, -1));
        }
        view.recorded("f7").add(f7);
    }

    /** A hyperlink in a grid (its listeners), or in the list (the list plug-ins' billListHyperLinkClick). */
    private void hyperLinkClick(String key, String field, int row) {
        if (key == null || "billlistap".equals(key)) {
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(view.getControl("billlistap"), field, row));
            for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
                p.billListHyperLinkClick(args);
            }
            return;
        }
        AbstractGrid grid = view.getControl(key);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperLinkListeners())) {
            l.hyperLinkClick(evt);
        }
    }

    /** A progress tick of a progress bar: each listener reports the progress to show. */
    private void progress(String key) {
        ProgressBar bar = view.getControl(key);
        for (ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
            ProgressEvent evt = new ProgressEvent(bar);
            l.onProgress(evt);
            view.recorded("progress").add(evt.getProgress());
        }
    }

    /** Opening a bill from the list: the list plug-ins fill its show parameter. */
    private void showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(view.getBillFormId());
        bill.setPkId(pk == null ? null : Json.toValue(pk, null));
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(view, bill);
        for (AbstractListPlugin p : plugins(AbstractListPlugin.class)) {
            p.beforeShowBill(evt);
        }
        if (!evt.isCancel()) {
            view.showForm(bill);
        }
    }

    /** Importing one bill: the bill plug-ins' beforeImportData on its source data; unless cancelled, each base-data item
     * ({field, entity, key}) is searched in the store by the source value, and queryImportBasedata may narrow the ids found. */
    @SuppressWarnings("unchecked")
    private void importData(JSONObject source, JSONArray basedata) {
        Map<String, Object> data = (Map<String, Object>) importValue(source);
        kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(view, data);
        Map<String, Object> record = new LinkedHashMap<>();
        view.recorded("imports").add(record);
        for (kd.bos.bill.AbstractBillPlugIn p : plugins(kd.bos.bill.AbstractBillPlugIn.class)) {
            p.beforeImportData(before);
        }
        record.put("cancel", before.isCancel());
        record.put("sourceData", data);
        if (before.isCancel() || basedata == null) {
            return;
        }
        Map<kd.bos.entity.datamodel.BasedataItem, List<Object>> found = new LinkedHashMap<>();
        for (Object o : basedata) {
            JSONObject item = (JSONObject) o;
            String field = item.getString("field");
            String key = item.getString("key");
            Object value = ((Map<String, Object>) data.get(field)).get(key);
            found.put(new kd.bos.entity.datamodel.BasedataItem(item.getString("entity"), field, key, value),
                kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(item.getString("entity"), new QFilter(key, "=", value).toArray(), null, -1));
        }
        kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs query =
            new kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs(new kd.bos.form.operate.webapi.RowMapper(data), found);
        for (kd.bos.bill.AbstractBillPlugIn p : plugins(kd.bos.bill.AbstractBillPlugIn.class)) {
            p.queryImportBasedata(query);
        }
        Map<String, Object> ids = new LinkedHashMap<>();
        found.forEach((item, list) -> ids.put(item.getFieldKey(), list));
        record.put("basedata", ids);
    }

    /** Import source values as the host hands them over: maps, with whole numbers as Longs. */
    private static Object importValue(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, x) -> map.put(k, importValue(x)));
            return map;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    @SuppressWarnings("unchecked")
    private void answerConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = null;
        for (Object c : view.recorded("confirms")) {
            Map<String, Object> confirm = (Map<String, Object>) c;
            if (callBackId == null || callBackId.equals(confirm.get("callBackId"))) {
                listener = (ConfirmCallBackListener) confirm.get("listener");
            }
        }
        String id = listener == null ? callBackId : listener.getCallBackId();
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(view, id, result);
        if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(evt);
            return;
        }
        for (AbstractFormPlugin p : plugins()) {
            p.confirmCallBack(evt);
        }
    }

    private void childClosed(String actionId, Object returnData) {
        Object target = null;
        for (FormShowParameter p : view.getFormsShown()) {
            if (p.getCloseCallBack() != null && (actionId == null || actionId.equals(p.getCloseCallBack().getActionId()))) {
                target = p.getCloseCallBack().getPlugin();
                actionId = p.getCloseCallBack().getActionId();
            }
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(view, actionId, returnData);
        for (AbstractFormPlugin p : plugins()) {
            if (target == null || target == p) {
                p.closedCallBack(evt);
            }
        }
    }

    /** A report query plug-in run on its filter values ({"id": n} base data, an array of them a multi-select);
     * answers the rows, with all fields or the scenario's "columns". */
    private static List<Object> report(JSONObject report) throws Throwable {
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(report.getString("plugin"))
            .getDeclaredConstructor().newInstance();
        ReportQueryParam param = new ReportQueryParam();
        JSONObject filter = report.getJSONObject("filter");
        for (String key : filter.keySet()) {
            Object v = filter.get(key);
            Object value = Json.toValue(v, key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection refs = new DynamicObjectCollection(new DynamicObjectType(key), null);
                for (DynamicObject ref : (DynamicObjectCollection) value) {
                    refs.add(DynamicObject.resolve(ref.getPkValue()).copy());
                }
                value = refs;
            }
            param.getFilter().addFilterItem(key, v instanceof JSONObject ? DynamicObject.resolve(value).copy() : value);
        }
        plugin.setQueryParam(param);
        JSONArray columns = report.getJSONArray("columns");
        List<Object> rows = new ArrayList<>();
        for (Row row : plugin.query(param, null)) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Object f : columns == null ? java.util.Arrays.asList(row.getRowMeta().getFieldNames()) : columns) {
                out.put((String) f, row.get((String) f));
            }
            rows.add(out);
        }
        return rows;
    }

    /** A scheduled task fired as the host's scheduler does: its class, with the job's params (the JSON text "paramjsonstr"). */
    @SuppressWarnings("unchecked")
    private static void runTask(JSONObject task) throws ReflectiveOperationException {
        Map<String, Object> params = (Map<String, Object>) Json.plain(JSON.parseObject(task.getString("paramjsonstr")));
        ((kd.bos.schedule.executor.AbstractTask) Class.forName(task.getString("class")).getDeclaredConstructor().newInstance())
            .execute(RequestContext.get(), params);
    }

    /** A public call of a product class: a static method, or a method on a new instance, then a chain of calls. */
    private Object call(JSONObject call) throws ReflectiveOperationException {
        Class<?> type = Class.forName(call.getString("class"));
        Object target = null;
        if (call.containsKey("new")) {
            target = construct(type, call.getJSONArray("new"));
        }
        Object result = target;
        if (call.containsKey("method")) {
            result = invoke(type, target, call.getString("method"), call.getJSONArray("args"));
        }
        JSONArray chain = call.getJSONArray("then");
        if (chain != null) {
            for (Object step : chain) {
                JSONObject s = (JSONObject) step;
                result = invoke(result.getClass(), result, s.getString("method"), s.getJSONArray("args"));
            }
        }
        return result;
    }

    private static Object construct(Class<?> type, JSONArray args) throws ReflectiveOperationException {
        int n = args == null ? 0 : args.size();
        for (Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == n) {
                return c.newInstance(convertArgs(c.getGenericParameterTypes(), args));
            }
        }
        throw new NoSuchMethodException(type.getName() + " constructor with " + n + " arguments");
    }

    private static Object invoke(Class<?> type, Object target, String name, JSONArray args) throws ReflectiveOperationException {
        int n = args == null ? 0 : args.size();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == n) {
                return m.invoke(target, convertArgs(m.getGenericParameterTypes(), args));
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + n + " arguments");
    }

    private static Object[] convertArgs(java.lang.reflect.Type[] types, JSONArray args) {
        Object[] out = new Object[types.length];
        for (int i = 0; i < out.length; i++) {
            Object arg = args.get(i);
            if (types[i] == DynamicObject.class && arg instanceof JSONObject) {
                JSONObject ref = (JSONObject) arg;
                out[i] = Store.get().find(ref.getString("entity"), ref.get("id")).copy();
            } else if (types[i] instanceof ParameterizedType && ((ParameterizedType) types[i]).getActualTypeArguments().length == 2
                && ((ParameterizedType) types[i]).getActualTypeArguments()[1] == DynamicObject.class) {
                // a map of stored records, {key: {"entity", "id"}}
                Map<Object, DynamicObject> map = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((JSONObject) arg).entrySet()) {
                    JSONObject ref = (JSONObject) e.getValue();
                    map.put(JSON.parseObject(JSON.toJSONString(e.getKey()), ((ParameterizedType) types[i]).getActualTypeArguments()[0]),
                        Store.get().find(ref.getString("entity"), ref.get("id")).copy());
                }
                out[i] = map;
            } else {
                out[i] = arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), types[i]);
            }
        }
        return out;
    }

    private void finish() {
        ThreadPoolsHost.awaitAll();
        if (view != null) {
            Map<String, Object> v = new LinkedHashMap<>(view.getRecord());
            v.put("cache", view.getCache());
            v.put("status", view.getFormShowParameter().getStatus());
            v.put("pkId", view.getFormShowParameter().getPkId());
            v.put("model", view.getModel().getDataEntity());
            output.put("view", v);
        }
        output.put("changes", Store.get().changes());
        output.put("calls", new ArrayList<>(Host.CALLS));
        if (!SqlTables.touched().isEmpty()) {
            output.put("tables", SqlTables.touched());
        }
        if (!Host.RECORDS.isEmpty()) {
            output.put("records", new LinkedHashMap<>(Host.RECORDS));
        }
    }
}
