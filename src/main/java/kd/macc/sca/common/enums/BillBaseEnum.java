/*
 * Holds billstatus code A; Diff2CostAdjust writes the same literal on new bills.
 */
package kd.macc.sca.common.enums;

/**
 * 单据基础字段取值（billstatus）
 */
public enum BillBaseEnum {

    /** 暂存 */
    BILL_STATUS_STAGED("A");

    private final String value;

    BillBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
