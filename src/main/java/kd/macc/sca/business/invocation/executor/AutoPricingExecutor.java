/*
 * Runs automatic price fetching for one price entity. It gathers the accounting org and cost
 * account ids from the scheme, hands them to the remote AutoPricingService, and writes the
 * returned status and count into the scheme log. It only acts when the operation key is
 * PURCHASEPRICING.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/**
 * 自动取价
 *
 */
public class AutoPricingExecutor implements Executor {
	private static final Log logger = LogFactory.getLog(AutoPricingExecutor.class);
	private String entityName;
	private String oprKey;


	private static String OPR_KEY = "PURCHASEPRICING";

	public AutoPricingExecutor(String entityName, String oprKey) {
		this.entityName = entityName;
		this.oprKey = oprKey;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO param) {
		// With any other operation key it returns false without writing a scheme log entry.
		if (!AutoPricingExecutor.OPR_KEY.equals(oprKey)) {
			return false;
		}
		// 组装核算组织、成本账簿列表
		List<Long> orgList = new ArrayList<>(15);
		List<Long> accountList = new ArrayList<Long>(15);
		// Each row is [org, account]. Empty values are skipped one by one, so the two lists can
		// differ in length and are not kept index-aligned.
		for (Long[] orgAccount: param.getOrgCostAccountUserList()) {
			if (!CadEmptyUtils.isEmpty(orgAccount[0])) {
				orgList.add(orgAccount[0]);
			}
			if(!CadEmptyUtils.isEmpty(orgAccount[1])){
				accountList.add(orgAccount[1]);
			}
		}

		// Without any org it only logs and fails, and no scheme log detail is written.
		if (orgList.isEmpty()) {
			logger.info("标准成本卷算价目表采购取价==>{},当前自动执行方案未配置核算组织,执行失败", entityName);
			return false;
		}
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc",
				"cad", "AutoPricingService", "execute",new Object[]{entityName, orgList, accountList, param.getExecutor(), null});

		boolean status = (Boolean) result.get("status");
		// A missing count is reported as 0, so the success message shows 0 rows.
		Object count = (result.get("count") == null ) ? Integer.valueOf(0) :result.get("count");

		// 执行记录
		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
		// The log entry is filed under cad_calcruleplan whatever the entity name. On failure the
		// message is the service's errMsg, and the sub-detail list is passed empty.
		ScaAutoExecShemeHelper.buildSchemeLogDetail(param,
				status ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),
				"cad_calcruleplan", oprKey,
				status ? String.format(AutoPricingExecutor.SUCCESSCALCCOUNT, count)
						: result.get("errMsg").toString(), schemeLogSubDetail);

		return status;
	}
}
