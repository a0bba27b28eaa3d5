// Stand-in for the sibling costing app's actual-cost mutex: an in-memory lock per kind and cost account (key "KIND_costAccountId").
package kd.macc.cad.common.utils;

import kd.bos.dlock.DLock;
import kd.macc.cad.common.enums.AcaMutexEnum;

public final class AcaMutexHelper {
    private AcaMutexHelper() {
    }

    /** Takes the mutex; answers null, or the refusal text when the calculation already runs. */
    public static String requireMutex(AcaMutexEnum kind, Long costAccountId) {
        String key = kind.name() + "_" + costAccountId;
        return DLock.create(key).tryLock() ? null : "mutex: " + key + " is already running.";
    }
}
