/*
 * Carries one generation-mode constant whose stored string, SYS_OBJECTRULE, is read back through
 * getValue.
 */
package kd.macc.sca.common.enums;

/**
 * 单据来源（source）中由系统参数决定的生成方式
 */
public enum SysParamEnum {

    // 按成本核算对象规则生成
    COMPTYPE_SYS_OBJECTRULE("SYS_OBJECTRULE");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
