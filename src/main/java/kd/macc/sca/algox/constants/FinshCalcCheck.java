/*
 * Holds preset IDs used to find the finished-product settlement task configuration and its
 * pre-calculation check scheme.
 */
package kd.macc.sca.algox.constants;

/**
 * 完工产品结算：任务配置（sca_taskconfig）与检查方案（sca_checkconfig）的预置ID
 */
public final class FinshCalcCheck {

    // 完工结算任务
    public static final Long CALCTASKID = 9102L;
    // 完工结算计算前检查方案
    public static final Long CALCCHECKCONFIGID = 9202L;

    private FinshCalcCheck() {
    }
}
