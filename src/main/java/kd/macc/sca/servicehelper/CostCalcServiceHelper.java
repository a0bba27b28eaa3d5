/*
 * Runs finish calculation for an organization without opening a page. For each cost account it
 * finds the current period and the cost objects finished in it, takes the finish calculation lock,
 * builds the parameter JSON and runs the calculation task, then records the success count.
 * Accounts are handled independently, so a locked or failing account does not stop the rest. The
 * result JSON gathers the counts and, when present, the last lock message.
 */
package kd.macc.sca.servicehelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.enums.ScaCheckerWayEnum;

/**
 * 成本计算服务
 */
public class CostCalcServiceHelper {

    private static final Log logger = LogFactory.getLog(CostCalcServiceHelper.class);

    // 完工产品结算的计算权限项（同完工结算向导）
    private static final String CALC_PERM = "4730fc9f000025ae";

    /**
     * 自动完工结算：对核算组织的每个成本账簿，按其当前期间发起与完工结算向导相同的完工结算任务（不打开页面）。
     * 范围为本期完工的成本核算对象，多工厂组织限于有权限的生产组织；无当前期间或无完工对象的账簿不结算。
     * 返回 JSON：calcExec {成本账簿ID: 结算的成本核算对象数}；有账簿已在计算时另含 mutex（其提示）。
     */
    public static String autoFinishCalc(Long orgId, List<Long> costAccountIds, String operKey) {
        Map<Long, Integer> calcExec = new LinkedHashMap<>();
        JSONObject result = new JSONObject();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // This set stays empty for single-factory organizations. The args get null for an empty
        // set, while the lock calls receive the set itself.
        Set<Long> manuOrgIds = new HashSet<>();
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            manuOrgIds.addAll(ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_finishcalwizards", CALC_PERM, "sca"));
        }
        for (Long costAccountId : costAccountIds) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
            // An account without a current period is skipped and gets no calcExec entry.
            if (period == null) {
                continue;
            }
            CalcDataArgs args = new CalcDataArgs();
            args.setOrgId(orgId);
            args.setCostAcctId(costAccountId);
            args.setPeriodId(period.getLong("id"));
            args.setManuOrgIds(manuOrgIds.isEmpty() ? null : manuOrgIds);
            // The finished objects depend on the manufacturing org restriction set just above, so
            // args must be complete before this call.
            Set<Long> costObjects = FinishCalcHelper.getFinishedCostObject(args);
            if (costObjects.isEmpty()) {
                continue;
            }
            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costAccountId);
            // A non-empty message means the lock was not obtained for this account.
            String lockErrStr = CalcMutexHelper.checkMutexAndLock("finish", enableMulFactory, costAccountId, manuOrgIds);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                // The message is a format string filled with the org name; when several accounts
                // are locked, only the last message remains.
                result.put("mutex", String.format(lockErrStr, org.getString("name")));
                continue;
            }
            // 计算任务结束时释放计算锁；任务未能运行时在此释放
            try {
                DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject("sca_finishcalwizards");
                data.set("org", org);
                data.set("costaccount", costAccount);
                data.set("period", period);
                Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(costAccountId);
                // A missing currency leaves the field null, and buildCalcParam then writes a null
                // currencyId.
                data.set("currency", currencyId == null ? null : BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency"));
                String param = buildCalcParam(args, period, data.getDynamicObject("currency"), costObjects);
                DynamicObject taskRecord = TaskHelper.runTask(FinshCalcCheck.CALCTASKID, param, "2", data);
                String nextPagePara = taskRecord.getString("nextpagepara");
                // An empty nextpagepara counts as 0; otherwise successCoCount is read, e.g. a
                // value of 12 there records 12 for the account.
                calcExec.put(costAccountId, StringUtils.isEmpty(nextPagePara) ? 0 : JSON.parseObject(nextPagePara).getIntValue("successCoCount"));
            } catch (Exception e) {
                // The exception is logged and not rethrown, so the remaining accounts still run,
                // and this account gets no calcExec entry.
                CalcMutexHelper.releaseMuteFromSet("finish", enableMulFactory, costAccountId, manuOrgIds);
                logger.error("自动完工结算失败，操作：" + operKey + "，成本账簿：" + costAccountId, e);
            }
        }
        result.put("calcExec", calcExec);
        return result.toJSONString();
    }

    /** 与完工结算向导相同的计算参数（计算前检查）。 */
    private static String buildCalcParam(CalcDataArgs args, DynamicObject period, DynamicObject currency, Set<Long> costObjects) {
        JSONObject param = new JSONObject();
        param.put("org", args.getOrgId());
        param.put("costaccount", args.getCostAcctId());
        param.put("period", period.getLong("id"));
        // Period bounds are sent as strings in yyyy-MM-dd HH:mm:ss form.
        param.put("startDate", TimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
        param.put("endDate", TimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
        param.put("currencyId", currency == null ? null : currency.getPkValue());
        // Null when no manufacturing orgs were collected, as set in autoFinishCalc.
        param.put("manuOrgIds", args.getManuOrgIds());
        param.put("costobjects", costObjects);
        param.put("checkway", ScaCheckerWayEnum.CHECKERWAY_BEFORECALC.getValue());
        param.put("matCalType", "3");
        param.put("mfgCalType", "4");
        param.put("costtypeid", CalcMutexHelper.getCostTypeIdBy(args.getCostAcctId()));
        param.put("checkConfigId", FinshCalcCheck.CALCCHECKCONFIGID);
        return param.toJSONString();
    }
}
