/*
 * Serializable parameter bean carried from the wizard to the calculation task and on to the next
 * page as JSON. Setters marked with alternate names also accept the lower-case keys used by the
 * validity-check parameters when fastjson parses the JSON. It holds the calculation scope:
 * organization, account, period, dates, cost centers, manufacturing organizations and cost
 * objects. It also holds ids of related configurations and reports, and result counts that are
 * filled in after checking and calculating.
 */
package kd.macc.sca.algox.wip.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 计算参数：向导发起计算时的范围，任务完成后加上检查与计算的统计，作为下一页面的参数（JSON）。
 * 读入时也接受合法性检查参数的键名（org、costaccount、period、costcenters、costobjects 等）。
 */
public class CalcDataArgs implements Serializable {

    /**
     * Fixed serialization version for the Java serialization this class supports.
     */
    private static final long serialVersionUID = 1L;
    // 计算开始时间（毫秒）；计算完成后为耗时（秒）
    private long time;
    /**
     * Organization id. FinishCalcHelper uses it as the org and accountorg filter value.
     */
    private Object orgId;
    /**
     * Filled from either costAcctId or the key "costaccount".
     */
    private Object costAcctId;
    /**
     * A separate field from costAcctId with no alternate key, so JSON with "costaccount" leaves it
     * unset.
     */
    private Object costAccountId;
    private Object currencyId;
    /**
     * Stored as Object. FinishCalcHelper converts it through its string form, so it must print as
     * a long value.
     */
    private Object periodId;
    /**
     * Start and end dates are plain fields and are not derived from periodId here.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Starts empty, but the setter can replace it with null, so readers such as FinishCalcHelper
     * check for null as well as empty.
     */
    private List<Long> costCenterIds = new ArrayList<>();
    private Set<Long> entryCostCenterIds = new HashSet<>();
    /**
     * No default value, so it stays null until set. FinishCalcHelper treats null and empty alike
     * as "no narrowing".
     */
    private Set<Long> manuOrgIds;
    /**
     * Holds Object ids, so the values keep whatever type the JSON parser gives them.
     */
    private Set<Object> costObjects = new HashSet<>();
    // 成本中心 -> 成本核算对象数
    private Map<String, Long> ccAndCoInfos = new HashMap<>();
    /**
     * The version and type codes in the next three fields are passed through unchanged in this
     * class.
     */
    private String calcVersion;
    private String matCalType;
    private String mfgCalType;
    private String costTypeId;
    private Object checkConfigId;
    /**
     * Id of the calculation report for this run. runTask sets the matching key in its JSON
     * parameters.
     */
    private Object calcReportId;
    private Object checkReportId;
    // 合法性检查报告（sca_calcreport）ID
    private Long checkResultId;
    // 1 期末成本计算，2 完工结算
    private int calcType;
    private String finishPageTitle;
    // 检查不通过（禁止）项数
    private Integer checkNoPassCount;
    // 检查提醒项数
    private Integer checkRemaindCount;
    /**
     * The boxed counts stay null until a result is written, unlike the int unAbsorbCcCount, which
     * defaults to 0.
     */
    private Integer successCcCount;
    private Long successCoCount;
    private Integer failCcCount;
    /**
     * Defaults to false until the calculation reports an error.
     */
    private boolean calcError;
    private int unAbsorbCcCount;
    private Long unAbsorbCoCount;

    public long getTime() {
        return time;
    }

    /**
     * Holds a start time in milliseconds before the calculation and the elapsed seconds
     * afterwards.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public Object getOrgId() {
        return orgId;
    }

    /**
     * With this alternate name, a JSON object with an "org" key fills orgId.
     */
    @JSONField(alternateNames = {"org"})
    public void setOrgId(Object orgId) {
        this.orgId = orgId;
    }

    public Object getCostAcctId() {
        return costAcctId;
    }

    /**
     * The key "costaccount" maps here and not to costAccountId.
     */
    @JSONField(alternateNames = {"costaccount"})
    public void setCostAcctId(Object costAcctId) {
        this.costAcctId = costAcctId;
    }

    public Object getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Object costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Object getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Object currencyId) {
        this.currencyId = currencyId;
    }

    public Object getPeriodId() {
        return periodId;
    }

    /**
     * The key "period" fills periodId.
     */
    @JSONField(alternateNames = {"period"})
    public void setPeriodId(Object periodId) {
        this.periodId = periodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * The key "costcenters" maps to this list, which replaces the default empty list.
     */
    @JSONField(alternateNames = {"costcenters"})
    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Set<Long> getEntryCostCenterIds() {
        return entryCostCenterIds;
    }

    /**
     * The key "entrycostcenters" fills this set.
     */
    @JSONField(alternateNames = {"entrycostcenters"})
    public void setEntryCostCenterIds(Set<Long> entryCostCenterIds) {
        this.entryCostCenterIds = entryCostCenterIds;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    /**
     * No alternate key, so the JSON must use the property name manuOrgIds.
     */
    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Set<Object> getCostObjects() {
        return costObjects;
    }

    /**
     * The key "costobjects" fills this set.
     */
    @JSONField(alternateNames = {"costobjects"})
    public void setCostObjects(Set<Object> costObjects) {
        this.costObjects = costObjects;
    }

    public Map<String, Long> getCcAndCoInfos() {
        return ccAndCoInfos;
    }

    /**
     * Replaces the whole cost-center map. The map counts cost objects per cost center, keyed by a
     * string id.
     */
    public void setCcAndCoInfos(Map<String, Long> ccAndCoInfos) {
        this.ccAndCoInfos = ccAndCoInfos;
    }

    public String getCalcVersion() {
        return calcVersion;
    }

    public void setCalcVersion(String calcVersion) {
        this.calcVersion = calcVersion;
    }

    public String getMatCalType() {
        return matCalType;
    }

    public void setMatCalType(String matCalType) {
        this.matCalType = matCalType;
    }

    public String getMfgCalType() {
        return mfgCalType;
    }

    public void setMfgCalType(String mfgCalType) {
        this.mfgCalType = mfgCalType;
    }

    public String getCostTypeId() {
        return costTypeId;
    }

    /**
     * The key "costtypeid" fills costTypeId.
     */
    @JSONField(alternateNames = {"costtypeid"})
    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Object getCheckConfigId() {
        return checkConfigId;
    }

    public void setCheckConfigId(Object checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    public Object getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Object calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Object getCheckReportId() {
        return checkReportId;
    }

    public void setCheckReportId(Object checkReportId) {
        this.checkReportId = checkReportId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public int getCalcType() {
        return calcType;
    }

    /**
     * 1 is period-end cost calculation and 2 is completion settlement, the same codes that
     * TaskHelper stores as calctype.
     */
    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }

    public String getFinishPageTitle() {
        return finishPageTitle;
    }

    public void setFinishPageTitle(String finishPageTitle) {
        this.finishPageTitle = finishPageTitle;
    }

    public Integer getCheckNoPassCount() {
        return checkNoPassCount;
    }

    /**
     * Count of check items that failed and block the calculation.
     */
    public void setCheckNoPassCount(Integer checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Integer getCheckRemaindCount() {
        return checkRemaindCount;
    }

    /**
     * Count of check items that raised a reminder only.
     */
    public void setCheckRemaindCount(Integer checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    public Integer getSuccessCcCount() {
        return successCcCount;
    }

    public void setSuccessCcCount(Integer successCcCount) {
        this.successCcCount = successCcCount;
    }

    public Long getSuccessCoCount() {
        return successCoCount;
    }

    public void setSuccessCoCount(Long successCoCount) {
        this.successCoCount = successCoCount;
    }

    public Integer getFailCcCount() {
        return failCcCount;
    }

    public void setFailCcCount(Integer failCcCount) {
        this.failCcCount = failCcCount;
    }

    public boolean isCalcError() {
        return calcError;
    }

    public void setCalcError(boolean calcError) {
        this.calcError = calcError;
    }

    public int getUnAbsorbCcCount() {
        return unAbsorbCcCount;
    }

    public void setUnAbsorbCcCount(int unAbsorbCcCount) {
        this.unAbsorbCcCount = unAbsorbCcCount;
    }

    public Long getUnAbsorbCoCount() {
        return unAbsorbCoCount;
    }

    public void setUnAbsorbCoCount(Long unAbsorbCoCount) {
        this.unAbsorbCoCount = unAbsorbCoCount;
    }
}
