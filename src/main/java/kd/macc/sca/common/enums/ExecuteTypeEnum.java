/*
 * String codes for how a scheme run started; ScaAutoExecSchemeTask passes EXEC_SCHEDULE for
 * scheduled runs.
 */
package kd.macc.sca.common.enums;

/**
 * 自动执行方案的执行方式（sca_schemelog.executetype）
 */
public enum ExecuteTypeEnum {

    // 调度执行
    EXEC_SCHEDULE("0"),
    // 手工执行
    EXEC_MANUAL("1");

    private final String value;

    ExecuteTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
