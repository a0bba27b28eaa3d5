/*
 * Validates manufacturing fee allocation standard bills (stored as sca_mfgfeeallocstdnew) for
 * save, submit and audit, then blanks the fields the bill's options leave unused. validate runs a
 * fixed chain of per-bill checks; each check adds an error message to the bill and returns true on
 * failure, and the first failure ends the whole call. Two collections live only for one call and
 * are shared by all bills in it: a per-accounting-org cache of the multi-factory setting, and the
 * set of cost center, org and production org keys already claimed by earlier bills in the batch.
 * When every check passes, checkCenter checks center-to-production-org mappings for submit and
 * audit, then realData clears unused fields.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaAllocEnum;

/**
 * 制造费用分配标准保存提交操作校验
 */
public class MfgFeeAllocStdSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		// verifyMfgFeeAllocStd fills this set, so a later bill in the same batch that repeats a
		// cost center, org and production org combination fails, even though neither bill is
		// stored yet.
		Set<String> excludeKeys = new HashSet<>(dataEntities.length);
		// Caches, per accounting org id, whether any of its cost accounts has multiple factories
		// enabled, so bills of the same org query the cost accounts only once.
		Map<Long, Boolean> enableManorgMap = new HashMap<>();
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// Any check that returns true ends validate at once: later bills go unchecked, and
			// checkCenter and realData do not run.
			if (verifyManuorg(extendedDataEntity, dataEntity, enableManorgMap)) {
				return;
			}
			if (verifyBillNumber(extendedDataEntity, dataEntity)) {
				return;
			}
			if (verifyAllocMethod(extendedDataEntity, dataEntity)) {
				return;
			}
			if (verifyCostCenter(extendedDataEntity, dataEntity)) {
				return;
			}
			// excludeKeys is read here and then extended, so the order of bills in the batch
			// decides which of two clashing bills gets the error.
			if (verifyMfgFeeAllocStd(extendedDataEntity, dataEntity, excludeKeys)) {
				//返回ture，表示校验不通过
				return;
			}
			if (verifyAuxEntry(extendedDataEntity, dataEntity)) {
				return;
			}
			// This runs before verifySubElementEntry, so a row with no sub-element is rejected
			// here first and cannot reach the duplicate check, where two empty ids (both 0) would
			// match each other.
			if (verifyMustInputEntry(extendedDataEntity, dataEntity)) {
				return;
			}
			if (verifySubElementEntry(extendedDataEntity, dataEntity)) {
				return;
			}
			if(verifyRepeatEntry(extendedDataEntity, dataEntity)) {
				return;
			}
		}
		
		// Runs only when every bill passed the checks above, and it acts only on submit or audit.
		checkCenter(dataEntities, operateKey);
		
		// Clears the unused fields on every bill; this happens only after all checks have passed.
		realData(dataEntities);
	}
	/**
	 * @description 校验成本中心不可重复
	 *
	 * @param extendedDataEntity
	 * @param dataEntity
	 * @return boolean
	 */
	private boolean verifyRepeatEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		// 是否受益成本中心 true-受益成本中心 false-受益成本中心组
		boolean isBeneficiary = dataEntity.getBoolean("isbeneficiary");
		// Each entry row is checked on its own, so the same cost center may appear under different
		// entry rows; only repeats within one row's sub-entries are reported.
		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
		int rowIndex = 1;
		boolean isRepeat = false;
		// 遍历单据分录
		for (DynamicObject entry : entrys) {
			DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
			// Maps a center's masterid to the 1-based sub-row numbers that use it, read from
			// benefcostcenter or centergroup according to isbeneficiary.
			Map<Long, List<String>> entryMapIndex = new HashMap<>(16);
			int subRowIndex = 1;
			// 遍历分录行
			for (DynamicObject subentry : subEntrys) {
				// 分录里的成本中心
				long costCenterId = isBeneficiary ? subentry.getLong("benefcostcenter.masterid")
						: subentry.getLong("centergroup.masterid");
				// Sub-rows with no center give id 0 and are skipped, but subRowIndex still
				// advances so the reported numbers match the visible rows.
				if (costCenterId != 0) {
					entryMapIndex.computeIfAbsent(costCenterId, s -> new ArrayList<>()).add(String.valueOf(subRowIndex));
				}
				subRowIndex++;
			}
			// 存放重复的行号
			StringBuffer sb = new StringBuffer();
			if (entryMapIndex.size() > 0) {
				Iterator<List<String>> iterator = entryMapIndex.values().iterator();
				while (iterator.hasNext()) {
					List<String> indexList = iterator.next();
					if (indexList.size() > 1) {
						// Example: sub-rows 1 and 3 share one center and sub-rows 2 and 4 share
						// another, giving "1，3，2，4，"; the order between groups follows HashMap
						// iteration.
						indexList.forEach(s -> sb.append(s).append("，"));
					}
				}
			}

			if (StringUtils.isNotBlank(sb.toString())) {
				// 费用项目
				String expenseItem = "";
				if (entry.getDynamicObject("expenseitem") != null) {
					expenseItem = entry.getDynamicObject("expenseitem").getString("number");
				}
				// The substring drops the trailing full-width comma, so the message shows "1，3";
				// rowIndex is the 1-based entry row number.
				String message = String.format(ResManager.loadKDString(
						"分配标准设置第%1$s行费用项目【%2$s】对应的收益方第【%3$s】行成本中心重复，请确认。\n", "MfgFeeAllocStdSaveValidator_29",
						"macc-sca-form", new Object[0]), rowIndex, expenseItem,
						sb.substring(0, sb.length() - 1));
				this.addErrorMessage(extendedDataEntity, message);
				// Unlike the other checks, this one keeps looping and reports every entry row with
				// repeats before returning.
				isRepeat = true;
			}
			rowIndex++;
		}
		return isRepeat;
	}

	/**
	 * Requires the header cost center's orgduty id to fit the allocation type: basic production
	 * needs 4, assist production needs 5, and non-production allows neither. Other types, or an
	 * empty cost center, pass.
	 */
	private boolean verifyAllocMethod(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
		String allocMold = dataEntity.getString("allocmold");
		if (costCenter != null) {
			Long orgduty = costCenter.getLong("orgduty.id");
			boolean isNotMatch = false;
			if (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold) && orgduty.longValue() != 4L) {
				isNotMatch = true;
			} else if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold) && orgduty.longValue() != 5L) {
				isNotMatch = true;
			} else if (ScaAllocEnum.NON_PRODUCT_ALLOC.getValue().equals(allocMold)
					&& (orgduty.longValue() == 4L || orgduty.longValue() == 5L)) {
				isNotMatch = true;
			}
			if (isNotMatch) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("分配类型与成本中心不匹配，请确认", "MfgFeeAllocStdSaveValidator_0",
								"macc-sca-form", new Object[0]));
				return true;
			}
		}

		return false;
	}

	private boolean verifyManuorg(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
			Map<Long, Boolean> enableManorgMap) {
		// 核算组织
		Long orgId = dataEntity.getLong("org.id");
		// On a cache miss, cost accounts are read for the org and appnum; with none found, the
		// message depends on whether appnum is "aca", and nothing is cached for this org.
		if (!enableManorgMap.containsKey(orgId)) {
			String appNum = dataEntity.getString("appnum");
			DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true, appNum);
			if (costAccounts.isEmpty()) {
				if ("aca".equals(appNum)) {
					this.addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("当前核算组织未启用实际成本核算或成本账薄未结束初始化", "MfgFeeAllocStdSaveValidator_26",
									"macc-sca-form", new Object[0]));
				} else {
					this.addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("当前核算组织未启用标准成本核算或成本账薄未结束初始化", "MfgFeeAllocStdSaveValidator_27",
									"macc-sca-form", new Object[0]));
				}
				return true;
			}
			
			// Multi-factory is true as soon as one cost account enables it; otherwise false is
			// stored, so the get below never returns null for a cached org.
			for (DynamicObject obj : costAccounts) {
				if (CostAccountHelper.isEnableMulFactory(obj.getLong("id"))) {
					enableManorgMap.put(orgId, Boolean.TRUE);
					break;
				}
			}
			if(!enableManorgMap.containsKey(orgId)) {
				enableManorgMap.put(orgId, Boolean.FALSE);
			}
		}

		// 生产组织
		Long manuorgId = dataEntity.getLong("manuorg.id");
		// With multi-factory on, a production org is required; with it off, it must be empty. A
		// null or 0 id counts as empty.
		if (enableManorgMap.get(orgId)) {
			if (manuorgId == null || manuorgId == 0) {
				// 不能为空
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("核算组织+成本账簿下启用多工厂，生产组织必录", "MfgFeeAllocStdSaveValidator_1",
								"macc-sca-form", new Object[0]));
				return true;
			}
		}  else {
			// 必须为空
			if (manuorgId != null && manuorgId > 0) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("核算组织+成本账簿下未启用多工厂，生产组织必须为空", "MfgFeeAllocStdSaveValidator_2",
								"macc-sca-form", new Object[0]));
				return true;
			}
		}

		return false;
	}

	/**
	 * @description 校验新单据的编号在同一应用内是否已存在
	 * 
	 * @param extendedDataEntity
	 * @param dataEntity
	 * @return boolean true:存在 false:不存在
	 */
	private boolean verifyBillNumber(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		// Looks for any stored bill with the same bill number in the same appnum, whatever its
		// status.
		String billno = dataEntity.getString("billno");
		QFilter billnoFilter = new QFilter("billno", "=", billno);
		billnoFilter.and("appnum", "=", dataEntity.getString("appnum"));
		Boolean isExist = QueryServiceHelper.exists("sca_mfgfeeallocstdnew", new QFilter[] { billnoFilter });
		if (isExist) {
			// Only a bill whose id reads "0" is rejected; for a stored bill the match is assumed
			// to be itself, so it passes. Operation keys other than save and submit also pass.
			if ("0".equals(dataEntity.getString("id"))) {
				if ("submit".equals(this.getOperateKey())) {
					// 编码【%s】存在重复,不允许提交。
					this.addErrorMessage(extendedDataEntity, String.format(String.format(
							ResManager.loadKDString("编码【%s】分配标准已存在，不允许提交。", "MfgFeeAllocStdSaveValidator_3", "macc-sca-form", new Object[0]),
							billno)));
					return true;
				} else if ("save".equals(this.getOperateKey())) {
					// 编码【%s】存在重复,不允许保存。
					this.addErrorMessage(extendedDataEntity, String.format(String.format(
							ResManager.loadKDString("编码【%s】分配标准已存在，不允许保存。", "MfgFeeAllocStdSaveValidator_4", "macc-sca-form", new Object[0]),
							billno)));
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * @description 校验核算组织+生产组织+成本中心+成本中心组是否重复
	 * 
	 * @param extendedDataEntity
	 * @param dataEntity
	 * @return boolean true:存在 false:不存在
	 */
	private boolean verifyMfgFeeAllocStd(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
			Set<String> excludeKeys) {
		// 核算组织
		long orgId = dataEntity.getLong("org.id");
		QFilter orgFilter = new QFilter("org", "=", orgId);

		//查询成本中心+成本中心组组合下是否存在
		Set<Long> costCenterIds = new HashSet<>(10);
		//成本中心或成本中心组
		if (dataEntity.getBoolean("issender")) {
			//收益方为成本中心时。
			costCenterIds.add(dataEntity.getLong("costcenter.id"));
		} else {
			long centerGroupId = dataEntity.getLong("costcentergroup.id");
			QFilter qFilter = new QFilter("id", "=", centerGroupId);
			DynamicObjectCollection costCenters = QueryServiceHelper.query("cad_costcentergroup", "id, entryentity.costcenter as costcenter", qFilter.toArray());
			costCenters.forEach(s -> costCenterIds.add(s.getLong("costcenter")));
		}
		
		//生产组织
		Long manuorgId = dataEntity.getLong("manuorg.id");
		
		//主键
		Long id = dataEntity.getLong("id");

		//1-先查出所有满足条件的成本中心组
		QFilter manuorgFilter = new QFilter("manuorg", "=", manuorgId);
		// Finds the audited ("C"), enabled, currently effective cost center groups in the same org
		// and production org that contain any candidate center.
		QFilter qFilter = new QFilter("entryentity.costcenter", "in", costCenterIds);
		qFilter.and(this.getEffectDateFilter());
		//审核状态
		QFilter statusFilter = new QFilter("status", "=", "C");
		//启用状态
		statusFilter.and("enable", "=", true);
		DynamicObjectCollection costCenterGroups = QueryServiceHelper.query("cad_costcentergroup", "id", new QFilter[] {orgFilter, manuorgFilter, qFilter, statusFilter});
		Set<Long> centerGroups = new HashSet<>(16);
		costCenterGroups.forEach(s -> centerGroups.add(s.getLong("id")));

		String appNum = dataEntity.getString("appnum");
		//根据收益方成本中心组进行校验
		boolean isExistBillByGroup = this.isExistBillByGroup(centerGroups, orgId, manuorgId, id, appNum);

		boolean isExist = false;
		//2-将收益方成本中心组替换为明细以后进行校验
		for (Long costcenterId : costCenterIds) {
			// Key such as "101@7@3" for center 101, org 7, production org 3; it is added after the
			// check, so only earlier bills in the batch can trigger the excludeKeys branch.
			String key = String.format("%s@%s@%s", costcenterId, orgId, manuorgId);
			// Each candidate center costs one existence query, plus one more lookup of the
			// center's number and name when an error message is built.
			boolean isExistBill = this.isExistBill(costcenterId, orgId, manuorgId, id, appNum);
			// A failing center still falls through to excludeKeys.add, and the loop continues, so
			// one bill can get one message per clashing center.
			if (isExistBill || excludeKeys.contains(key) || isExistBillByGroup) {
				isExist = true;
				StringBuilder sb = new StringBuilder();
				sb.append(ResManager.loadKDString("当前核算组织", "MfgFeeAllocStdSaveValidator_5", "macc-sca-form", new Object[0]));
				//生产组织
				if (manuorgId != null && manuorgId > 0) {
					sb.append(ResManager.loadKDString("+生产组织", "MfgFeeAllocStdSaveValidator_6", "macc-sca-form", new Object[0]));
				}
				//成本中心
				if (costcenterId != null && costcenterId > 0) {
					QFilter costCenterFilter = new QFilter("id", "=", costcenterId);
					DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "id, number, name", costCenterFilter.toArray());
					sb.append(String.format(ResManager.loadKDString("+成本中心【%1$s/%2$s】", "MfgFeeAllocStdSaveValidator_28", "macc-sca-form", new Object[0]),
							costCenter.getString("number"), costCenter.getString("name")));
				}
				
				//已拼接组合条件时追加“组合下”
				if (sb.length() > 6) {
					sb.append(ResManager.loadKDString("组合下", "MfgFeeAllocStdSaveValidator_8", "macc-sca-form", new Object[0]));
				}
				sb.append(ResManager.loadKDString("已经维护了制造费用分配标准。", "MfgFeeAllocStdSaveValidator_9", "macc-sca-form", new Object[0]));
				String operate = "";
				// Chooses the failure prefix from the operation key; any other key leaves the
				// prefix empty.
				switch (this.getOperateKey()) {
					case "save":
						operate = ResManager.loadKDString("保存失败，", "MfgFeeAllocStdSaveValidator_10", "macc-sca-form", new Object[0]);
						break;
					case "submit":
						operate = ResManager.loadKDString("提交失败，", "MfgFeeAllocStdSaveValidator_11", "macc-sca-form", new Object[0]);
						break;
					case "audit":
						operate = ResManager.loadKDString("审核失败，", "MfgFeeAllocStdSaveValidator_12", "macc-sca-form", new Object[0]);
						break;
					default:
						break;
				}
				String errorTips = ResManager.loadKDString(operate + sb, "MatAllocStdSaveOp_2",
						"MfgFeeAllocStdSaveValidator_13", new Object[0]);
				this.addErrorMessage(extendedDataEntity, errorTips);
			} 
			excludeKeys.add(key);
		}
		// True when at least one candidate center clashed.
		return isExist;
	}
	
	/**
	 * @description 判断分配原则是否已经存在
	 * 
	 * @param costCenterId
	 * @param orgId
	 * @param manuorgId
	 * @param id
	 * @return boolean
	 */
	private boolean isExistBill(Long costCenterId, long orgId, Long manuorgId, Long id, String appNum) {
		// 核算组织
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter costCenterFilter = new QFilter("costcenter.id", "=", costCenterId);
		// 单据状态不为暂存
		QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
		// 生产组织
		QFilter manuorgFilter = new QFilter("manuorg", "=", manuorgId);
		// 主键不等于不当前主键
		QFilter idFilter = new QFilter("id", "not in", id);
		QFilter appNumFilter = new QFilter("appnum", "=", appNum);
		return QueryServiceHelper.exists("sca_mfgfeeallocstdnew",
				new QFilter[] { costCenterFilter, billStatusFilter, orgFilter, manuorgFilter, idFilter ,appNumFilter});
	}

	/**
	 * The window is half-open: a record with effectdate up to now counts, and one whose expdate
	 * equals the current moment does not.
	 */
	private QFilter getEffectDateFilter() {
		//满足开始结束时间的日期
		Date date = new Date();
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		return dateFilter;
	}
	/**
	 * @description 判断分配原则中成本中心组是否存在分配原则
	 * 
	 * @param centerGroupIds
	 * @param orgId
	 * @param manuOrg
	 * @param id
	 * @return boolean
	 */
	private boolean isExistBillByGroup(Set<Long> centerGroupIds, long orgId, Long manuOrg, Long id, String appNum) {
		QFilter centerGroupFilter = new QFilter("costcentergroup.id", "in", centerGroupIds);
		// 单据状态不为暂存
		QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
		// 核算组织
		QFilter orgFilter = new QFilter("org.id", "=", orgId);
		// 生产组织
		QFilter manuOrgFilter = new QFilter("manuorg.id", "=", manuOrg);
		// 主键不等于不当前主键
		QFilter idFilter = new QFilter("id", "!=", id);
		QFilter appNumFilter = new QFilter("appnum", "=", appNum);
		return QueryServiceHelper.exists("sca_mfgfeeallocstdnew",
				new QFilter[] { centerGroupFilter, billStatusFilter, orgFilter, manuOrgFilter, idFilter,appNumFilter });
	}

	/**
	 * @description 分配类型为基本生产分配或辅助生产分配时，成本中心或成本中心组必录
	 * 
	 * @param extendedDataEntity
	 * @param dataEntity
	 * @return boolean true不通过， false通过
	 */
	private boolean verifyCostCenter(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		// 获得当前分配类型
		String allocMold = dataEntity.getString("allocmold");
		// 当分配类型为基本生产分配或辅助生产分配时，收益方必须选成本中心
		if ((ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold)) || (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold))) {
			boolean isSender = dataEntity.getBoolean("issender");
			DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
			DynamicObject costCenterGroup = dataEntity.getDynamicObject("costcentergroup");
			// && binds tighter than ||, so this reads: issender with no cost center, or not
			// issender with no cost center group; only the field that issender selects is
			// required.
			if (isSender && costCenter == null || !isSender && costCenterGroup == null) {
				String tip;
				if (isSender) {
					tip = ResManager.loadKDString("成本中心", "MfgFeeAllocStdSaveValidator_14", "macc-sca-form", new Object[0]);
				} else {
					tip = ResManager.loadKDString("成本中心组", "MfgFeeAllocStdSaveValidator_15", "macc-sca-form", new Object[0]);
				}
				this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。当前分配类型为%1$s，%2$s必录。","MfgFeeAllocStdSaveValidator_16", "macc-sca-form", new Object[0]), ScaAllocEnum.getName(allocMold), tip));
				return true;
			}
		}
		return false;
	}

	/**
	 * @description 辅助生产分配，分配标准只能选择一个
	 * 
	 * @param extendedDataEntity
	 * @param dataEntity
	 * @return boolean true不通过， false通过
	 */
	private boolean verifyAuxEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		String allocMold = dataEntity.getString("allocmold");
		if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold)) {
			// Assist production allocation needs exactly one entry row; zero rows and two or more
			// rows both fail.
			if (dataEntity.getDynamicObjectCollection("entryentity").size() != 1) {
				this.addErrorMessage(extendedDataEntity, String.format(
						ResManager.loadKDString("保存失败。分配类型为辅助生产分配时，分配标准锁定为一行。","MfgFeeAllocStdSaveValidator_17", "macc-sca-form", new Object[0]),
						ScaAllocEnum.getName(allocMold)));
				return true;
			}
		}

		return false;
	}

	/**
	 * @description 非费用类型时，成本子要素不可重复
	 * 
	 * @param extendedDataEntity
	 * @param dataEntity
	 * @return boolean true不通过， false通过
	 */
	private boolean verifySubElementEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		boolean isExpense = dataEntity.getBoolean("isexpense");
		// Only applies when isexpense is false, because only then do the rows use cost
		// sub-elements.
		if (!isExpense) {
			Set<Long> subElementIds = new HashSet<>(16);
			DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryCollect) {
				long subelementId = entry.getLong("subelement.id");
				// Stops at the first repeated sub-element id and reports once, without a row
				// number.
				if (subElementIds.contains(subelementId)) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("引入失败。成本子要素维护重复。","MfgFeeAllocStdSaveValidator_18", "macc-sca-form", new Object[0]));
					return true;
				}
				subElementIds.add(subelementId);
			}
		}
		return false;
	}

	/**
	 * @description 分录必录校验：费用类型时费用项目和分配标准必录，否则成本子要素和分配标准必录
	 * 
	 * @param extendedDataEntity
	 * @param dataEntity
	 * @return boolean true不通过， false通过
	 */
	private boolean verifyMustInputEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		boolean isExpense = dataEntity.getBoolean("isexpense");
		int index = 1;
		String errorTip;
		// The message template is chosen up front, and %s receives the 1-based row number of the
		// first incomplete row.
		if (isExpense) {
			errorTip = ResManager.loadKDString("保存失败。请维护第%s行费用项目/分配标准。","MfgFeeAllocStdSaveValidator_19", "macc-sca-form",new Object[0]);
		} else {
			errorTip = ResManager.loadKDString("保存失败。请维护第%s行成本子要素/分配标准。","MfgFeeAllocStdSaveValidator_20", "macc-sca-form",new Object[0]);
		}

		DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
		// An empty entry collection is reported as a missing row 1.
		if (CadEmptyUtils.isEmpty(entryCollect)) {
			this.addErrorMessage(extendedDataEntity, String.format(errorTip, index));
			return true;
		}

		for (DynamicObject entry : entryCollect) {
			// Every row needs a cost driver; with isexpense it also needs an expense item,
			// otherwise a sub-element. A missing reference gives id 0, which counts as empty.
			long costDriverId = entry.getLong("costdriver.id");
			if (isExpense) {
				long expenseitemId = entry.getLong("expenseitem.id");
				if (CadEmptyUtils.isEmpty(expenseitemId) || CadEmptyUtils.isEmpty(costDriverId)) {
					this.addErrorMessage(extendedDataEntity, String.format(errorTip, index));
					return true;
				}
			} else {
				long subelementId = entry.getLong("subelement.id");
				if (CadEmptyUtils.isEmpty(subelementId) || CadEmptyUtils.isEmpty(costDriverId)) {
					this.addErrorMessage(extendedDataEntity, String.format(errorTip, index));
					return true;
				}

			}
			index++;
		}

		return false;
	}

	/**
	 * 清除无关字段
	 * @param dataEntities
	 */
	private void realData(ExtendedDataEntity[] dataEntities) {
		// Works on the bills in place: each clear matches the option that was read, so only the
		// field in use keeps its value.
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject diyBill = entity.getDataEntity();
			// 是否收益方为成本中心
			boolean issender = diyBill.getBoolean("issender");
			// 是否费用
			boolean isexpense = diyBill.getBoolean("isexpense");
			// 是否受益成本中心
			boolean isbeneficiary = diyBill.getBoolean("isbeneficiary");
			// 清空无关字段
			if (issender) {
				// issender keeps the cost center and drops the group, and the reverse otherwise.
				diyBill.set("costcentergroup", null);
			} else {
				diyBill.set("costcenter", null);
			}
			DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				// isexpense keeps expenseitem and clears subelement on each row; otherwise the
				// reverse.
				if (isexpense) {
					entry.set("subelement", null);
				} else {
					entry.set("expenseitem", null);
				}
				DynamicObjectCollection dynamicObjectCollection = entry
						.getDynamicObjectCollection("subentryentity");
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					// isbeneficiary keeps benefcostcenter on each sub-row and clears centergroup;
					// otherwise the reverse.
					if (isbeneficiary) {
						dynamicObject.set("centergroup", null);
					} else {
						dynamicObject.set("benefcostcenter", null);
					}
				}
			}
		}
	}

	/**
	 * @description 对收益方的费用分配标准中心维护检查
	 * @param dataEntities
	 */
	private void checkCenter(ExtendedDataEntity[] dataEntities, String operateKey) {
		// Save is not checked here; only submit and audit require the center-to-production-org
		// mapping.
		if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject diyBill = entity.getDataEntity();
				// 核算组织
				long orgId = diyBill.getLong("org.id");
				String appNum = diyBill.getString("appnum");
				// 是否受益成本中心
				boolean isbeneficiary = diyBill.getBoolean("isbeneficiary");
				// Bills whose org does not have multi-factory enabled are skipped entirely.
				boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
				if (isOrgEnableMultiFactory) {
					// 单据分录
					List<DynamicObject> entryEntity = new ArrayList<DynamicObject>(10);
					DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
					// Flattens the sub-entries of all entry rows into one list so each bill is
					// checked as a whole.
					for (DynamicObject entry : entrys) {
						DynamicObjectCollection dynamicObjectCollection = entry
								.getDynamicObjectCollection("subentryentity");
						for (DynamicObject dynamicObject : dynamicObjectCollection) {
							entryEntity.add(dynamicObject);
						}
					}
					if (entryEntity.size() == 0) {
						continue;
					}
					// Keyed by cost center id, so a center that appears in several sub-rows or
					// groups is listed once.
					Map<Long, DynamicObject> centerMap = new HashMap<>(16);
					for (DynamicObject entry : entryEntity) {
						//遍历单据分录
						if (isbeneficiary) {
							// 受益方为： 成本中心
							DynamicObject benefCostcenter = entry.getDynamicObject("benefcostcenter");
							// Only beneficiary centers whose orgduty number is "4" or "5" are
							// kept.
							if (!CadEmptyUtils.isEmpty(benefCostcenter)) {
								if ("4".equals(benefCostcenter.getString("orgduty.number"))
										|| "5".equals(benefCostcenter.getString("orgduty.number"))) {
									centerMap.put(benefCostcenter.getLong("id"), benefCostcenter);
								}
							}
						} else {
							// 受益方为： 成本中心组
							long centerGroup = entry.getLong ("centergroup.id");
							// Group members are looked up within the bill's org, and the same
							// orgduty filter is applied to them.
							this.centerGroupConvert(centerGroup, centerMap, orgId);
						}
					}
					Set<Long> centerIds = centerMap.keySet();
					if (centerIds.isEmpty()) {
						continue;
					}
					// Returns the ids of the given centers that have a production org mapping; any
					// center missing from it is listed in the error.
					Set<Long> centerManuOrgByIds = OrgHelper.getCenterManuOrgByIds(orgId, centerIds, appNum);
					// Each unmapped center appears as 【number/name】, joined with full-width
					// semicolons.
					StringJoiner joiner = new StringJoiner("；");
					for (Map.Entry<Long, DynamicObject> entry : centerMap.entrySet()) {
						Long key = entry.getKey();
						if (!centerManuOrgByIds.contains(key)) {
							DynamicObject value = entry.getValue();
							joiner.add("【" + value.getString("number") + "/" + value.getString("name") + "】");
						}
					}
					String message = joiner.toString();
					if (StringUtils.isNotBlank(message)) {
						String tips;
						if ("submit".equals(operateKey)) {
							if (isbeneficiary) {
								tips = ResManager.loadKDString(
										"提交失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。",
										"MfgFeeAllocStdSaveValidator_21", "macc-sca-form", new Object[0]);
							} else {
								tips = ResManager.loadKDString(
										"提交失败。受益成本中心组下成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。",
										"MfgFeeAllocStdSaveValidator_22", "macc-sca-form", new Object[0]);
							}
						} else {
							if (isbeneficiary) {
								tips = ResManager.loadKDString(
										"审核失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。",
										"MfgFeeAllocStdSaveValidator_23", "macc-sca-form", new Object[0]);
							} else {
								tips = ResManager.loadKDString(
										"审核失败。受益成本中心组下成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。",
										"MfgFeeAllocStdSaveValidator_24", "macc-sca-form", new Object[0]);
							}
						}
						this.addErrorMessage(entity, ResManager.loadKDString(String.format(tips, message),
								"DiyCostDriverSaveOpPlugin_3", "MfgFeeAllocStdSaveValidator_25", new Object[0]));
						// Stops at the first bill with unmapped centers, so later bills in the
						// batch get no message from this check.
						return;
					}
				}
			}
		}
		
	}

	/**
	 * 成本中心组对比
	 * @param centerGroup
	 * @param centerMap
	 * @param orgId
	 */
	private void centerGroupConvert(long centerGroup, Map<Long, DynamicObject> centerMap, long orgId) {
		// Reads the group's member centers with aliases number and name, so these rows answer
		// getString("number") and getString("name") in the same way as the cost center objects
		// stored by checkCenter.
		QFilter qFilter = new QFilter("org", "=", orgId);
		qFilter.and("id", "=", centerGroup);
		DynamicObjectCollection query = QueryServiceHelper.query("cad_costcentergroup",
				"entryentity.costcenter as costcenterid,entryentity.costcenter.number as number,entryentity.costcenter.name as name,entryentity.costcenter.orgduty.number as orgduty",
				qFilter.toArray());
		for (DynamicObject dynamicObject : query) {
			// Keeps members whose orgduty number is "4" or "5"; each one replaces any entry
			// already stored under that center id.
			if ("4".equals(dynamicObject.getString("orgduty")) || "5".equals(dynamicObject.getString("orgduty"))) {
				centerMap.put(dynamicObject.getLong("costcenterid"), dynamicObject);
			}
		}
	}
	
}
