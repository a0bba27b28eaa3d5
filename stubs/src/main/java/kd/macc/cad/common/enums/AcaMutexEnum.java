// Stand-in for the sibling costing app's actual-cost mutex kinds: the calculations that may not run twice on one cost account.
package kd.macc.cad.common.enums;

public enum AcaMutexEnum {
    REALTIME_CALCULATE
}
