// Stand-in for the sibling costing app's user-data record helper: a wizard's saved condition (org, cost centres, production orgs) as JSON.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class CadUserDataRecordHelper {
    private CadUserDataRecordHelper() {
    }

    public static Map<String, Object> toMap(Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds) {
        Map<String, Object> map = new HashMap<>();
        map.put("orgId", orgId);
        map.put("costCenterIds", costCenterIds);
        map.put("manuOrgIds", manuOrgIds);
        return map;
    }

    public static String toJSONString(Map<String, Object> map) {
        return JSON.toJSONString(map);
    }

    /** The saved condition with its ids as Longs (orgId a Long, the id lists Lists of Long). */
    public static Map<String, Object> fromJSONString(String json) {
        JSONObject obj = JSON.parseObject(json);
        Map<String, Object> map = new HashMap<>();
        for (String key : obj.keySet()) {
            Object v = obj.get(key);
            if (v instanceof JSONArray) {
                List<Long> ids = new ArrayList<>();
                for (Object id : (JSONArray) v) {
                    ids.add(Long.valueOf(String.valueOf(id)));
                }
                v = ids;
            } else if (v instanceof Number) {
                v = ((Number) v).longValue();
            }
            map.put(key, v);
        }
        return map;
    }
}
