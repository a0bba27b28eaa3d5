/*
 * Holds the stored code for a fee import scheme value type; the one constant, VALUETYPE_FIXED,
 * maps to code "1" through getValue.
 */
package kd.macc.sca.common.enums;

/**
 * 制造费用引入方案的取值类型（expenseitemtype、costcentertype）
 */
public enum ScaMfgFeeImpSchEnum {

    /** 固定值 */
    VALUETYPE_FIXED("1");

    private final String value;

    ScaMfgFeeImpSchEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
