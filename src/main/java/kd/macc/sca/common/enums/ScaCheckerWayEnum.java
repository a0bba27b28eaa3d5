/*
 * Check-mode codes 1 and 2 for the checkway parameter, read as strings through getValue.
 */
package kd.macc.sca.common.enums;

/**
 * 合法性检查方式（检查参数 checkway）
 */
public enum ScaCheckerWayEnum {

    // 仅检查
    CHECKERWAY_ONlY("1"),
    // 计算前检查
    CHECKERWAY_BEFORECALC("2");

    private final String value;

    ScaCheckerWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
