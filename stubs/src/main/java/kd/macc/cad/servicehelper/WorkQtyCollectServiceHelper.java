// Stand-in for the sibling costing app's work-quantity import from other systems (a whole feature): records the call and answers what the scenario gives.
package kd.macc.cad.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class WorkQtyCollectServiceHelper {
    private WorkQtyCollectServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> importWorkQtyCollect(long orgId, List<Long> costCenters, List<Long> manuOrgs, String appNum, String progressId) {
        Object answer = DispatchServiceHelper.invokeBizService("macc", "cad", "WorkQtyCollectServiceHelper", "importWorkQtyCollect",
            orgId, costCenters, manuOrgs, appNum, progressId);
        return answer == null ? new HashMap<>() : (Map<String, String>) answer;
    }
}
