/*
 * Runs real-time cost calculation for each org/cost-account row of an automatic execution scheme.
 * For each row it builds JSON parameters and takes a mutex on the cost account. It then calls the
 * remote actRealTimeCalc service and parses the JSON reply into a map. The successSize values are
 * summed over the rows, and a sub-detail is kept for each row that calculated at least one object.
 * Once past the key and empty checks, the scheme log is written as SUCCESS with the total, and the
 * method returns true.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import net.sf.json.JSONObject;

public class RealTimeCalcExecutor implements Executor{
    private static final Log logger = LogFactory.getLog(RealTimeCalcExecutor.class);

    /**
     * execute does work only when the constructor's key equals this value.
     */
    private static String OPR_KEY  = "REALTIMECALC";
    private String entityName;
    private String oprKey;
    public RealTimeCalcExecutor(String entityName, String oprKey) {
        this.entityName = entityName;
        this.oprKey = oprKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        if (!OPR_KEY.equals(getOprKey())){
            return false;
        }

        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // An empty list logs a message and returns false without writing a scheme log detail.
        if(orgCostAccountUserList.isEmpty()){
            logger.info("核算组织为空，执行失败 #execute-{}", entityName);
            return false;
        }

        String result = "";
        Map<String, Object> resultMap = new HashMap<>(4);
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>();
        int totalSuccessSize = 0;
        if(!orgCostAccountUserList.isEmpty()){
            for (Long[] ids : orgCostAccountUserList) {
                // Each row holds the org id at index 0 and the cost account id at index 1.
                Long orgId = ids[0];
                Long costAccountId = ids[1];
                JSONObject params = new JSONObject();
                params.accumulate("orgId",orgId);
                params.accumulate("costAccountId",costAccountId);
                params.accumulate("type","0");//0:从自动执行方案中进来;1:从实时核算操作界面进来
                logger.info("RealTimeCalcExecutor#execute-{}", entityName);
                //互斥检查并加锁，失败则跳过该成本账户
                String lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.REALTIME_CALCULATE,costAccountId);
                // A non-empty message means the mutex was not granted for this cost account. The
                // row is skipped, and the error is kept only in resultMap, which is not passed to
                // the scheme log.
                if (StringUtils.isNotEmpty(lockErrStr)){
                    resultMap.put("isSuccess", false);
                    resultMap.put("errorMsg", lockErrStr);
                    continue;
                }
                result =(String) DispatchServiceHelper.invokeBizService("macc", "aca", "RealTimeCalcService",
                        "actRealTimeCalc", new Object[] { SerializationUtils.toJsonString(params) });

                // An empty reply becomes an empty map, so successSize reads as null and the row
                // adds nothing.
                if(!CadEmptyUtils.isEmpty(result)){
                    resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
                } else {
                    resultMap = new HashMap<>(4);
                }

                // The reply's successSize is cast to Integer. For example, rows returning 3, 0 and
                // 5 give a total of 8 and two sub-details, because the row with 0 gets none.
                Integer successSize = (Integer) resultMap.get("successSize");
                if (successSize != null && successSize.intValue() > 0){
                    totalSuccessSize += successSize.intValue();
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, costAccountId, successSize.intValue()));
                }

            }

        }


        // The result is SUCCESS whatever the rows returned, including skipped rows or a total of
        // 0.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), "aca_realtimecalclog", oprKey ,
                String.format(ResManager.loadKDString("计算成功%s个成本核算对象。", "RealTimeCalcExecutor_0", "macc-sca-form", new Object[0]), totalSuccessSize),
                schemeLogSubDetail);

        // Returns true even when every row was skipped or calculated nothing.
        return true;
    }

    public String getOprKey() {
        return oprKey;
    }
}
