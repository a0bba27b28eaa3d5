// Part of the host stand-in: turns scenario JSON into store values, and what happened into readable JSON.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class Json {
    private Json() {
    }

    /** A scenario value as the store holds it: whole numbers as Long, decimals as BigDecimal, dates as Date,
     * objects as records (an object with only an id is a reference to a stored record), arrays of objects (or empty) as entries. */
    public static Object toValue(Object json, String entity) {
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            if (obj.size() == 1 && obj.containsKey("id")) {
                return Values.toLong(obj.get("id"));
            }
            return toObject(obj, entity);
        }
        if (json instanceof JSONArray) {
            JSONArray arr = (JSONArray) json;
            if (arr.isEmpty() || arr.get(0) instanceof JSONObject) { // an entry, perhaps with no rows
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity), null);
                for (Object item : arr) {
                    rows.add(toObject((JSONObject) item, entity));
                }
                return rows;
            }
            List<Object> list = new ArrayList<>();
            for (Object item : arr) {
                list.add(toValue(item, entity));
            }
            return list;
        }
        if (json instanceof Integer || json instanceof Long || json instanceof java.math.BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof BigDecimal || json instanceof Double || json instanceof Float) {
            return new BigDecimal(json.toString());
        }
        if (json instanceof String && Values.looksLikeDate((String) json)) {
            return Values.toDate(json);
        }
        return json;
    }

    public static DynamicObject toObject(JSONObject json, String entity) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), toValue(e.getValue(), e.getKey()));
        }
        return obj;
    }

    /** Plain Java maps and lists of a JSON value, for service answers and call arguments. */
    public static Object plain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) json) {
                list.add(plain(item));
            }
            return list;
        }
        return json;
    }

    /** What happened, as readable JSON values. */
    public static Object out(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
            return v;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Number || v instanceof Date || v instanceof Enum || v instanceof ILocaleString || v instanceof QFilter) {
            return v instanceof Number ? v : Values.toStr(v instanceof Enum ? ((Enum<?>) v).name() : v);
        }
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                Object value = e.getValue();
                map.put(e.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : out(value));
            }
            return map;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!"listener".equals(e.getKey())) {
                    map.put(String.valueOf(e.getKey()), out(e.getValue()));
                }
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                list.add(out(item));
            }
            return list;
        }
        if (v.getClass().isArray() && !(v instanceof char[])) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(out(java.lang.reflect.Array.get(v, i)));
            }
            return list;
        }
        if (v instanceof FormShowParameter) {
            FormShowParameter p = (FormShowParameter) v;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("formId", p.getFormId());
            if (p instanceof ListShowParameter) {
                map.put("billFormId", ((ListShowParameter) p).getBillFormId());
            }
            map.put("status", out(p.getStatus()));
            map.put("pkId", out(p.getPkId()));
            map.put("caption", p.getCaption());
            map.put("showType", out(p.getOpenStyle().getShowType()));
            map.put("customParams", out(p.getCustomParams()));
            map.put("closeCallBack", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
            map.put("listFilters", out(p.getListFilterParameter().getQFilters()));
            if (p instanceof kd.bos.report.ReportShowParameter) {
                map.put("queryFilter", out(((kd.bos.report.ReportShowParameter) p).getQueryParam().getFilter().getFilterItems()));
            }
            return map;
        }
        if (v instanceof OperationResult) {
            OperationResult r = (OperationResult) v;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("success", r.isSuccess());
            map.put("successPkIds", out(r.getSuccessPkIds()));
            List<Object> errors = new ArrayList<>();
            for (OperateErrorInfo error : r.getAllErrorInfo()) {
                errors.add(error.getMessage());
            }
            map.put("errors", errors);
            return map;
        }
        try {
            return out(JSON.parse(JSON.toJSONString(v)));
        } catch (RuntimeException ex) {
            return String.valueOf(v);
        }
    }

    public static String print(Object v) {
        return JSON.toJSONString(out(v), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
            SerializerFeature.DisableCircularReferenceDetect);
    }
}
