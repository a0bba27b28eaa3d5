/*
 * Holds the preset configuration ID of the difference allocation calculation task.
 */
package kd.macc.sca.algox.constants;

/**
 * 差异分摊：任务配置（sca_taskconfig）的预置ID
 */
public final class RestoreCalcCheck {

    // 差异分摊计算任务
    public static final Long CALCTASKID = 9103L;

    private RestoreCalcCheck() {
    }
}
