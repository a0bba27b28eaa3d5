// Stand-in for the sibling costing app's fee-allocation import parameters: app, org, cost account, period, multi-factory flag.
package kd.macc.cad.common.dto;

public class MfgFeeAllocImportParam {
    private String appnum;
    private Long org;
    private Long costaccount;
    private Long period;
    private Boolean enableFactory;

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Boolean getEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(Boolean enableFactory) {
        this.enableFactory = enableFactory;
    }
}
