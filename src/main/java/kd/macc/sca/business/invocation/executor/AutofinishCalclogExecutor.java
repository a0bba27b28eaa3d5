/*
 * Runs the automatic completion calculation for each accounting org in the scheme. It groups the
 * scheme's cost accounts by org, calls the calculation service once per org, and parses the JSON
 * reply into per-account counts. Every requested account gets a sub-detail row, and all rows are
 * then written into one success log entry.
 */
package kd.macc.sca.business.invocation.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自动完工算
 *
 */
public class AutofinishCalclogExecutor implements Executor {

	private static final Log logger = LogFactory.getLog(AutofinishCalclogExecutor.class);

	private String operKey;
	private String entityName;


	public AutofinishCalclogExecutor(String entityName, String operKey) {
		this.operKey = operKey;
		this.entityName = entityName;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		// With no applicable orgs, a failure entry is logged with the shared FAIL message.
		if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
			// 未设置适用组织
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
					this.entityName, this.operKey, Executor.FAIL);

			return false;
		}

		// 按核算组织汇总成本账簿
		Map<Long, Set<Long>> orgAccountMap = new HashMap<>(16);
		if(!orgCostAccountUserList.isEmpty()){
			orgCostAccountUserList.forEach(orgAccount ->{
				// Groups accounts under their org. For example, [1,10], [1,11] and [2,null] become
				// {1:{10,11}, 2:{}}. Org 2 is still calculated, with an empty account list.
				Set<Long> accounts=  orgAccountMap.computeIfAbsent(orgAccount[0], t-> new HashSet<Long>());
				if(orgAccount[1] != null && orgAccount[1]>0){
					accounts.add(orgAccount[1]);
				}

			});
		}


		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);

        for (Map.Entry<Long, Set<Long>> entry : orgAccountMap.entrySet()) {

			String result = CostCalcServiceHelper.autoFinishCalc(entry.getKey(), new ArrayList<>(entry.getValue()), operKey);
			logger.info("自动完工结算-操作类型：{}，核算组织id：{}，成本账薄：{}，计算结果：{}", this.operKey, entry.getKey(), entry.getValue(), result);

			Set<Long> calcAccounts = Sets.newHashSetWithExpectedSize(10);
			// The reply's calcExec field is itself a JSON string that maps account id to a
			// calculated count, so it is parsed a second time.
			JSONObject jsonObject = JSON.parseObject(result);
			String calcExecJson=jsonObject.getString("calcExec");
			if(!StringUtils.isEmpty(calcExecJson)){
				Map<Object, Object> calcExecMap= JSON.parseObject(calcExecJson,Map.class);
				for (Map.Entry<Object, Object> calcExecEntry : calcExecMap.entrySet()) {
					Long accountId = Long.valueOf(calcExecEntry.getKey().toString());
					calcAccounts.add(accountId);
					// The sub-detail holds org, 0, account and count. Keys and values are parsed
					// from their string form.
					schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L, accountId,Integer.parseInt(calcExecEntry.getValue().toString())));
				}
			}

			// 未返回计算结果的账簿记为0
			for (Long account: entry.getValue()) {
				if (!calcAccounts.contains(account)) {
					schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L, account, 0));
				}
			}
		}

		ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),
				this.entityName, this.operKey, Executor.SUCCESS, schemeLogSubDetail);


		// Once any org is present it returns true. A failure reported inside a reply is not
		// checked here, and exceptions from the service or the JSON parsing propagate to the
		// caller.
		return true;
	}
}
