/*
 * Carries the query settings for the unabsorbed-cost report: org, cost book, currency, lists of
 * manufacturing orgs, periods and cost centers, and a display level. It is a plain serializable
 * bean with getters and setters. Fields stay null, and level stays 0, until they are set.
 */
package kd.macc.sca.common.rpt;

import java.io.Serializable;
import java.util.List;

/**
 * 未吸收费用报表的查询参数（以类名为键、JSON为值传给报表）
 */
public class UnabSorbCalcParam implements Serializable {

    /**
     * A fixed version id, so serialized instances remain compatible while the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long costAccountId;
    /**
     * List setters store the caller's list as given without copying it, so later changes to that
     * list show through here.
     */
    private List<Long> manuOrgIds;
    private List<Long> periodIds;
    private List<Long> costCenterIds;
    private Long currencyId;
    // 报表展示层级
    private int level;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
