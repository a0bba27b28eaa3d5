// Stand-in for the sibling costing app's execution result: success flag, count, and the success or failure texts.
package kd.macc.cad.common.output;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Success starts true and the count zero; both text maps keep insertion order, and setters replace
 * them outright.
 */
public class ExecuteResult {
    private boolean success = true;
    private int successQty;
    private Map<String, String> successInfo = new LinkedHashMap<>();
    private Map<String, String> falseInfo = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(int successQty) {
        this.successQty = successQty;
    }

    public Map<String, String> getSuccessInfo() {
        return successInfo;
    }

    public void setSuccessInfo(Map<String, String> successInfo) {
        this.successInfo = successInfo;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }

    public void setFalseInfo(Map<String, String> falseInfo) {
        this.falseInfo = falseInfo;
    }
}
