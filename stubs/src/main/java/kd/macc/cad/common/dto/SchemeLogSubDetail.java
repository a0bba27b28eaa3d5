// Stand-in for the sibling costing app's scheme log sub-line: org, cost centre, cost account and count of one step.
package kd.macc.cad.common.dto;

public class SchemeLogSubDetail {
    private final Long orgId;
    private final Long costCenterId;
    private final Long costAccountId;
    private final int successqty;

    public SchemeLogSubDetail(Long orgId, Long costCenterId, Long costAccountId, int successqty) {
        this.orgId = orgId;
        this.costCenterId = costCenterId;
        this.costAccountId = costAccountId;
        this.successqty = successqty;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public int getSuccessqty() {
        return successqty;
    }
}
