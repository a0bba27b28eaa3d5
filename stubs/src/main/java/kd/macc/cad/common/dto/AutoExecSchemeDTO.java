// Stand-in for the sibling costing app's automatic-execution scheme DTO: app, executor, steps, org rows and the run's log.
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.List;

public class AutoExecSchemeDTO {
    private String appnum;
    private Long executor;
    /** Steps in order: [business type, operation number]. */
    private List<String[]> entityAndOperKeyList = new ArrayList<>();
    /** Org rows: [org, cost account, user]. */
    private List<Long[]> orgCostAccountUserList = new ArrayList<>();
    private final SchemeLog schemeLog = new SchemeLog();

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getExecutor() {
        return executor;
    }

    public void setExecutor(Long executor) {
        this.executor = executor;
    }

    public List<String[]> getEntityAndOperKeyList() {
        return entityAndOperKeyList;
    }

    public void setEntityAndOperKeyList(List<String[]> entityAndOperKeyList) {
        this.entityAndOperKeyList = entityAndOperKeyList;
    }

    public List<Long[]> getOrgCostAccountUserList() {
        return orgCostAccountUserList;
    }

    public void setOrgCostAccountUserList(List<Long[]> orgCostAccountUserList) {
        this.orgCostAccountUserList = orgCostAccountUserList;
    }

    public SchemeLog getSchemeLog() {
        return schemeLog;
    }
}
