// Stand-in for the sibling costing app's fee-bill import from other systems (a whole feature): records the call and answers what the scenario gives.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.output.ExecuteResult;

public final class MfgfeeBillImportHelper {
    private MfgfeeBillImportHelper() {
    }

    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
                                                      Map<String, Object> params, Object progress) {
        Object answer = DispatchServiceHelper.invokeBizService("macc", "cad", "MfgfeeBillImportHelper", "importMfgFeeBillBySys",
            orgId, costAccountIds, costCenterIds, params, progress);
        return JSON.parseObject(JSON.toJSONString(answer), ExecuteResult.class);
    }
}
