// Stand-in for the sibling costing app's scheme log DTO: one run of a scheme, its result and one detail per step.
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SchemeLog {
    private Long schemeId;
    private Date starttime;
    private Date endtime;
    private String executeResult;
    private String executeType;
    private List<SchemeLogDetail> schemeLogDetail = new ArrayList<>();

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public String getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(String executeResult) {
        this.executeResult = executeResult;
    }

    public String getExecuteType() {
        return executeType;
    }

    public void setExecuteType(String executeType) {
        this.executeType = executeType;
    }

    public List<SchemeLogDetail> getSchemeLogDetail() {
        return schemeLogDetail;
    }

    public void setSchemeLogDetail(List<SchemeLogDetail> schemeLogDetail) {
        this.schemeLogDetail = schemeLogDetail;
    }
}
