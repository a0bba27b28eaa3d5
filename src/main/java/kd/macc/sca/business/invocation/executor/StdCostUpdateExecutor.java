/*
 * Runs the remote standard cost update (doUpdate) for the orgs of an auto-execution scheme, only
 * when the executor was built with the key STDCOSTUPDATE.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;

/**
 * 标准成本更新执行器
 *
 */
public class StdCostUpdateExecutor implements Executor {
    private static String OPR_KEY = "STDCOSTUPDATE";

    private String oprKey;

    public StdCostUpdateExecutor(String oprKey) {
        this.oprKey = oprKey;
    }


    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        if (!OPR_KEY.equals(getOprKey())) {
            return false;
        }

        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();

        Set<Long> orgs = new HashSet<>(5);
        // Collects the distinct non-empty org ids from element 0 of each row; an empty list still
        // calls the service, with an empty set.
        if (!orgCostAccountUserList.isEmpty()) {
            for (Long[] ids : orgCostAccountUserList) {
                if (!CadEmptyUtils.isEmpty(ids[0])) {
                    orgs.add(ids[0]);
                }
            }
        }
        DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doUpdate", new Object[]{orgs,null});
        // Returns true once the call comes back, without checking its result or writing a scheme
        // log entry.
        return true;
    }

    public String getOprKey() {
        return this.oprKey;
    }
}
