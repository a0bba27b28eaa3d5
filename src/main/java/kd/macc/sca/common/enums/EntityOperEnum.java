/*
 * Operation codes each executor compares with its operKey before running; the material, purchase
 * price, fee and route executors accept IMPORT, IMPORT, ALLOC and REFRESHROUTE.
 */
package kd.macc.sca.common.enums;

/**
 * 自动执行方案的操作（sca_autoexecoper 的编码）
 */
public enum EntityOperEnum {

    // 从内部系统引入
    OPER_SYSIMPORT("SYSIMPORT"),
    // 引入数据
    OPER_IMPORT("IMPORT"),
    // 分配
    OPER_ALLOC("ALLOC"),
    // 同步制造BOM
    OPER_COSTBOM("COSTBOM"),
    // 同步制造工艺路线
    OPER_ROUTER("ROUTER"),
    // 刷新BOM
    OPER_REFRESHBOM("REFRESHBOM"),
    // 刷新工艺路线
    OPER_REFRESHROUTE("REFRESHROUTE");

    private final String value;

    EntityOperEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
