/*
 * Maps the two execution outcomes of a scheme log to stored codes: SUCCESS to "1" and FAIL to "0",
 * read back through getValue.
 */
package kd.macc.sca.common.enums;

/**
 * 自动执行方案日志的执行结果（sca_schemelog.executeresult）
 */
public enum SchemeExecuteResultEnum {

    // 成功
    SUCCESS("1"),
    // 失败
    FAIL("0");

    private final String value;

    SchemeExecuteResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
