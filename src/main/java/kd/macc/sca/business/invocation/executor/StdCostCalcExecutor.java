/*
 * Runs the standard cost roll-up for an auto-execution scheme and records the result in the scheme
 * log. It does this only when the executor was built with the key STDCOSTCALC. The orgs in the
 * scheme's org/cost-account/user rows go to the remote doCalc service. The log ids it returns are
 * loaded, and those with status "02" are counted per org. Each cost account of an org then gets
 * one sub-detail row with that org's count, orgs with no counted log get zero rows, and the total
 * goes into the success message.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 标准成本卷算执行器
 *
 */
public class StdCostCalcExecutor implements Executor {
    private static final Log logger = LogFactory.getLog(StdCostCalcExecutor.class);

    /**
     * Key this executor answers to; with any other oprKey, execute returns false without writing a
     * log entry.
     */
    private static String OPR_KEY = "STDCOSTCALC";

    private String oprKey;

    public StdCostCalcExecutor(String oprKey) {
        this.oprKey = oprKey;
    }


    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        if (!OPR_KEY.equals(getOprKey())) {
            return false;
        }

        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);

        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // A null or empty row list is logged as a failure with the FAIL text, before any service
        // call is made.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "sca_salorderstdcalclog", oprKey, FAIL);
            return false;
        }

        Set<Long> orgs = new HashSet<>(5);
        // Groups the raw rows by org (element 0) and keeps duplicates, so a cost account listed
        // twice for one org, for example with two users, yields two sub-detail rows.
        Map<Long, List<Long[]>> orgCostAccountMap = new HashMap<>(16);
        for (Long[] orgCostAccountUser : orgCostAccountUserList) {
            Long orgId = orgCostAccountUser[0];
            orgCostAccountMap.computeIfAbsent(orgId, p -> new ArrayList<>()).add(orgCostAccountUser);
        }

        // orgs starts as every org in the rows; the success loop removes orgs that have counted
        // logs, so the orgs left over are the ones logged with zero.
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        orgs.addAll(orgList);

        int sum = 0;
        try {
            // The second argument is passed as null, and the result is cast to a list of log ids.
            List<Long> results = (List<Long>) DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doCalc", new Object[]{orgs, null});
            Map<Long, List<Long>> successLogIdsMap = getSuccessLogIds(results);

            for (Map.Entry<Long, List<Long>> entry : successLogIdsMap.entrySet()) {
                Long org = entry.getKey();
                List<Long> logs = entry.getValue();
                List<Long[]> orgCostAccounts = orgCostAccountMap.get(org);
                for (Long[] orgCostAccount : orgCostAccounts) {
                    // Every cost account of the org gets the org's full count. For example, an org
                    // with 3 counted logs and two cost accounts adds two rows of 3, while sum
                    // grows by 3 only once.
                    schemeLogSubDetail.add(new SchemeLogSubDetail(org, 0L, orgCostAccount[1], logs.size()));
                }
                sum += logs.size();
                orgs.remove(org);
            }

            for (Long org : orgs) {
                List<Long[]> orgCostAccounts = orgCostAccountMap.get(org);
                for (Long[] orgCostAccount : orgCostAccounts) {
                    schemeLogSubDetail.add(new SchemeLogSubDetail(org, 0L, orgCostAccount[1], 0));
                }
            }
        } catch (Exception e) {
            // A failed calc or log load writes a FAIL entry with the error and returns false, as a
            // failed import does.
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "sca_salorderstdcalclog", oprKey, e.getMessage());
            logger.error("\u81ea\u52a8\u6267\u884c-\u8ddf\u8e2a\u53f7\u5377\u7b97\u5f02\u5e38\u3002", e);
            return false;
        }

        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), "sca_salorderstdcalclog", oprKey, String.format(SUCCESSCALCCOUNT, sum), schemeLogSubDetail);
        return true;
    }

    /**
     * Loads the given log records and groups the ids of those whose status is "02" by org id. Logs
     * with other statuses are dropped, and a null or empty input gives an empty map without a
     * query.
     */
    private Map<Long, List<Long>> getSuccessLogIds(List<Long> salOrderLogIds) {
        Map<Long, List<Long>> orgSalOrderIdsMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(salOrderLogIds)) {
            return orgSalOrderIdsMap;
        }

        QFilter filter = new QFilter("id", "in", salOrderLogIds);
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog", "id,org,status", new QFilter[]{filter});
        for (DynamicObject log : logs) {
            String status = log.getString("status");
            if ("02".equals(status)) {
                orgSalOrderIdsMap.computeIfAbsent(log.getLong("org.id"), p -> new ArrayList<>()).add(log.getLong("id"));
            }
        }
        return orgSalOrderIdsMap;
    }

    public String getOprKey() {
        return this.oprKey;
    }
}
