/*
 * Runs plan-cost calculation for the organizations of an automatic execution scheme. It gathers
 * the distinct org ids from the scheme's org/cost-account/user rows and passes them in one call to
 * the remote autoCalc service. The service's status decides both the logged result and the return
 * value, and its count goes into the log text.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

public class PlanCostCalcExecutor implements Executor{
    private static final Log logger = LogFactory.getLog(PlanCostCalcExecutor.class);

    /**
     * execute does work only when the key passed to the constructor equals this value; any other
     * key returns false at once.
     */
    private static String OPR_KEY  = "PLANCOSTCALC";
    private String entityName;
    private String oprKey;
    public PlanCostCalcExecutor(String entityName, String oprKey) {
        this.entityName = entityName;
        this.oprKey = oprKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
            if (!OPR_KEY.equals(getOprKey())){
                return false;
            }

            List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
            // Holds distinct org ids taken from the first element of each row. A row whose org id
            // is empty is left out, and two rows for the same org give one entry.
            Set<Long> orgs = new HashSet<>(5);
            if(!orgCostAccountUserList.isEmpty()){
                for (Long[] ids : orgCostAccountUserList){
                    if (!CadEmptyUtils.isEmpty(ids[0])){
                        orgs.add(ids[0]);
                    }

                }
            }

            // An empty list logs a message and returns false without writing any scheme log
            // detail.
            if(orgCostAccountUserList.isEmpty()){
                logger.info("核算组织为空，执行失败 #execute-{}", entityName);
                return false;
            }

            logger.info("PlanCostCalcExecutor#execute-{}", entityName);
            @SuppressWarnings("unchecked")
            Map<String, Object> result =(Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "PlanCostService",
                    "autoCalc", new Object[] { orgs });
            // The status entry must be present in the reply. It picks SUCCESS or FAIL for the log
            // and is also the return value.
            boolean status = (Boolean) result.get("status");
            Object count = result.get("count");

            // Stays empty, so the scheme log gets no per-org sub-details from this executor.
            List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);

            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, status ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(), "sca_plancostcalclog", oprKey,
                    String.format(SUCCESSCALCCOUNT, count), schemeLogSubDetail);

            return status;
    }

    public String getOprKey() {
        return oprKey;
    }

}
