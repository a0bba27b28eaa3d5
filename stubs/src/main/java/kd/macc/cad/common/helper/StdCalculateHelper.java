// Stand-in for the sibling costing app's standard-cost calculation helper: a whole feature of that app, so the call is recorded
// as a remote call and answered by the scenario.
package kd.macc.cad.common.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class StdCalculateHelper {
    private StdCalculateHelper() {
    }

    public static void updateDataStatus() {
        DispatchServiceHelper.invokeBizService("macc", "cad", "StdCalculateHelper", "updateDataStatus");
    }
}
