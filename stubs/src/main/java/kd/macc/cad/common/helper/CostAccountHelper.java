// Stand-in for the sibling costing app's cost account helper: cost accounts (cal_bd_costaccount) read from the store.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class CostAccountHelper {
    private CostAccountHelper() {
    }

    /** Whether the cost account works with several factories (its "enablemulfactory" flag). */
    public static boolean isEnableMulFactory(long costAccountId) {
        DynamicObject account = Store.get().find("cal_bd_costaccount", costAccountId);
        return account != null && account.getBoolean("enablemulfactory");
    }
}
