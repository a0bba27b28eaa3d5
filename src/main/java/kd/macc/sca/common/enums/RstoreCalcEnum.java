package kd.macc.sca.common.enums;

/**
 * 差异分摊向导的操作：计算、合法性检查
 */
public enum RstoreCalcEnum {

    // 差异分摊计算
    RESTORE_CALC,
    // 差异分摊合法性检查
    RESTORE_CHECK
}
