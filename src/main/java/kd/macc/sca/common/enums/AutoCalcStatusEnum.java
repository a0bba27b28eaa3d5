/*
 * Two-digit status codes stored as strings; compare stored values with getValue rather than with
 * the constant names.
 */
package kd.macc.sca.common.enums;

/**
 * 自动计算日志的执行状态（sca_autocalclog、sca_salorderstdcalclog 的 status；取消为 05）
 */
public enum AutoCalcStatusEnum {

    // 未执行
    NOT_EXECUTE("00"),
    // 运行中
    RUNNING("01"),
    // 成功
    SUCCESS("02"),
    // 失败
    FAIL("03");

    private final String value;

    AutoCalcStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
