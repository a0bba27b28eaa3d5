/*
 * Synchronizes cost BOMs for the accounting orgs in an automatic execution scheme. After checking
 * the operation key, the org list and the executor's permission, it calls the remote BOM sync
 * service once per org under a per-org distributed lock, adds up the returned quantities, and
 * writes one log entry with a sub-detail row for each synced org.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

public class CostBomOperExecutor implements Executor {
	private static final Log logger = LogFactory.getLog(CostBomOperExecutor.class);

	private String operKey;

	public CostBomOperExecutor(String operKey) {
		this.operKey = operKey;
	}


	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

		// Any other operation key returns false without writing a log entry.
		if (!EntityOperEnum.OPER_COSTBOM.getValue().equals(this.operKey)) {
			return false;
		}

		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();

		if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
			// 未设置适用组织
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
					"cad_costbom", this.operKey, Executor.FAIL);

			return false;
		}

		// 校验权限
		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
				autoExecSchemeDTO.getAppnum(), "cad_costbom", "47156aff000000ac");

		if (!hasPerm) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
					"cad_costbom", this.operKey, Executor.NO_PERM);
			return false;
		}

		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);

		// Takes column 0 of each row, which the next line logs as the accounting orgs.
		List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);

		logger.info("自动执行-同步制造BOM，核算组织：{}", SerializationUtils.toJsonString(orgList));
		int sum = 0;
		boolean success = true;
		for (Long orgId : orgList) {
			if(CadEmptyUtils.isEmpty(orgId)){
				continue;
			}
			// The lock name is the class name plus the org id, so concurrent runs on the same org
			// are serialized. tryLock does not wait: a locked org is skipped with no sub-detail
			// row and is not counted as a failure.
			String lockId = "CostBomOperExecutor"+orgId;
			DLock lock=DLock.create(lockId, ResManager.loadKDString("自动执行-成本BOM自动同步锁", "CostBomOperExecutor_0", "macc-sca-form", new Object[0]));
			try{
				boolean isLocked = lock.tryLock();
				// 是否加锁成功
				if(!isLocked){
					continue;
				}


				Map<String, String> resultMsgMap = doInvokeBizService(orgId);
				int result = 0;
				// A missing result or qty counts as 0. For example, qty "3" for one org and "5"
				// for another give sum 8.
				if (!CadEmptyUtils.isEmpty(resultMsgMap) && resultMsgMap.get("qty") != null) {
					result = Integer.parseInt(resultMsgMap.get("qty"));
				}
				// A negative qty is neither added to the sum nor logged as a sub-detail row.
				if (result >= 0) {
					sum += result;
					// 执行记录
					schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, result));
				}
			} catch (Exception e) {
				// Failures are logged per org and the loop goes on. The run is then reported as
				// failed.
				success = false;
				logger.error("自动执行-同步制造BOM异常。", e);
			} finally {
				if(lock != null){
					lock.close();
				}
			}

		}

		// The message is the imported-count text with sum, even when success is false.
		ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, success ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),
				"cad_costbom", this.operKey, String.format(Executor.SUCCESSIMPORTER, sum), schemeLogSubDetail);

		return success;
	}

	/**
	 * Calls the remote BOM sync service for one org, with the two further arguments null, and
	 * casts the reply to a string map.
	 */
	private Map<String, String> doInvokeBizService(Long orgId) {
		return (Map<String, String>) DispatchServiceHelper
				.invokeBizService("macc", "cad", "CadBomRouteSyncService","doSyncBom", new Object[]{orgId, null, null});
	}
}
