/*
 * Runs a stored automatic execution scheme and records the outcome as a scheme log, and offers
 * lookups that the scheme's steps can use to turn organization entries into user, cost center and
 * cost account lists. executeSchemeById loads the scheme and refuses it if it is disabled or has
 * no executor. Otherwise it copies the scheme's operation rows and organization rows into an
 * AutoExecSchemeDTO, stamps start time and execute type, runs AutoExecInvocationChain on that DTO,
 * and stamps end time and scheme id. writeSchemeLog then turns the DTO's log into a sca_schemelog
 * record. The buildSchemeLogDetail overloads append detail rows to that same DTO log, and once
 * FAIL is recorded it stays, so the log shows the scheme as failed.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLog;
import kd.macc.cad.common.dto.SchemeLogDetail;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.business.invocation.AutoExecInvocationChain;
import kd.macc.sca.common.enums.ExecuteTypeEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;

/**
 * @Description 成本自动执行方案帮助类
 */
public class ScaAutoExecShemeHelper {

    /**
     * Receives the refusal messages from executeSchemeById and any exception caught while
     * formatting the execute time.
     */
    private static final Log logger = LogFactory.getLog(ScaAutoExecShemeHelper.class);

    /**
     * Builds a new map on every call that turns entity numbers (lower case) and operation keys
     * (upper case) into localized display names. Several keys reuse one resource id, so they show
     * the same text. buildSchemeLogDetail looks up both its entityName and operKey here, so any
     * key passed there has to be present in this map.
     */
    public static Map<String, LocaleString> getBussinessAndOperKeyNameMap() {
        // The 42 entries exceed the 24-entry resize threshold of capacity 32 at load factor 0.75,
        // so the table grows once while it is being filled.
        Map<String, LocaleString> businessAndOperKeyNameMap = new HashMap<>(32, 0.75f);
        // 业务类型
        businessAndOperKeyNameMap.put("cad_costobject", new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeHelper_0", "macc-sca-form", new Object[0])));
        // 单据类型
        // 单据类型-资源耗用量归集-sca
        businessAndOperKeyNameMap.put("sca_resourceuse", new LocaleString(ResManager.loadKDString("资源耗用量归集", "ScaAutoExecShemeHelper_1", "macc-sca-form", new Object[0])));
        // 单据类型-计划产量归集单-sca
        businessAndOperKeyNameMap.put("cad_plannedoutputbill", new LocaleString(ResManager.loadKDString("计划产量归集", "ScaAutoExecShemeHelper_2", "macc-sca-form", new Object[0])));
        // 单据类型-完工产量归集单-sca
        businessAndOperKeyNameMap.put("cad_factnedoutputbill", new LocaleString(ResManager.loadKDString("完工产量归集", "ScaAutoExecShemeHelper_3", "macc-sca-form", new Object[0])));
        // 单据类型-材料耗用归集-sca
        businessAndOperKeyNameMap.put("sca_matusecollect", new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeHelper_4", "macc-sca-form", new Object[0])));
        // 单据类型-材料耗用归集-aca
        businessAndOperKeyNameMap.put("aca_matusecollect", new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeHelper_4", "macc-sca-form", new Object[0])));
        // 单据类型-制造费用归集-sca
        businessAndOperKeyNameMap.put("sca_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form", new Object[0])));
        // 单据类型-制造费用归集-aca
        businessAndOperKeyNameMap.put("aca_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form", new Object[0])));
        // 单据类型-材料耗用分配单-sca
        businessAndOperKeyNameMap.put("sca_matalloc", new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeHelper_6", "macc-sca-form", new Object[0])));
        // 单据类型-材料耗用分配单-aca
        businessAndOperKeyNameMap.put("aca_matalloc", new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeHelper_6", "macc-sca-form", new Object[0])));
        // 单据类型-制造费用分配单-sca
        businessAndOperKeyNameMap.put("sca_mfgfeealloc", new LocaleString(ResManager.loadKDString("制造费用分配", "ScaAutoExecShemeHelper_7", "macc-sca-form", new Object[0])));
        // 单据类型- 制造费用分配单（成本中心间）-aca
        businessAndOperKeyNameMap.put("aca_mfgfeealloccc", new LocaleString(ResManager.loadKDString("制造费用分配（成本中心间）", "ScaAutoExecShemeHelper_8", "macc-sca-form", new Object[0])));
        // 单据类型- 制造费用分配单（成本中心）
        businessAndOperKeyNameMap.put("aca_mfgfeeallocco", new LocaleString(ResManager.loadKDString("制造费用分配（成本中心）", "ScaAutoExecShemeHelper_9", "macc-sca-form", new Object[0])));
        // 单据类型-同步制造BOM
        businessAndOperKeyNameMap.put("cad_costbom", new LocaleString(ResManager.loadKDString("同步制造BOM", "ScaAutoExecShemeHelper_10", "macc-sca-form", new Object[0])));
        // 单据类型-同步制造工艺路线
        businessAndOperKeyNameMap.put("cad_router", new LocaleString(ResManager.loadKDString("同步制造工艺路线", "ScaAutoExecShemeHelper_11", "macc-sca-form", new Object[0])));
        // 单据类型-成本BOM设置
        businessAndOperKeyNameMap.put("cad_bomsetting", new LocaleString(ResManager.loadKDString("成本BOM设置", "ScaAutoExecShemeHelper_21", "macc-sca-form", new Object[0])));
        // 单据类型-成本工艺路线
        businessAndOperKeyNameMap.put("cad_routersetting", new LocaleString(ResManager.loadKDString("成本工艺路线设置", "ScaAutoExecShemeHelper_22", "macc-sca-form", new Object[0])));
        // 单据类型- 差异归集单
        businessAndOperKeyNameMap.put("sca_purchpricediff", new LocaleString(ResManager.loadKDString("差异归集单", "ScaAutoExecShemeHelper_12", "macc-sca-form", new Object[0])));
        //单据类型-完工产品结算-sca
        businessAndOperKeyNameMap.put("sca_finishcalwizards", new LocaleString(ResManager.loadKDString("完工产品结算", "ScaAutoExecShemeHelper_13", "macc-sca-form", new Object[0])));
        //单据类型-制造费用归集-cad
        businessAndOperKeyNameMap.put("cad_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form", new Object[0])));
        //单据类型-工时费用归集-eca
        businessAndOperKeyNameMap.put("eca_workhoursfee", new LocaleString(ResManager.loadKDString("工时费用归集", "ScaAutoExecShemeHelper_19", "macc-sca-form", new Object[0])));
        //单据类型-成本中心(成本中心内分配)-cad
        businessAndOperKeyNameMap.put("cad_mfgfeeallocco", new LocaleString(ResManager.loadKDString("成本中心内分配", "ScaAutoExecShemeHelper_20", "macc-sca-form", new Object[0])));
        // 单据类型-跟踪号成本卷算日志
        businessAndOperKeyNameMap.put("sca_salorderstdcalclog", new LocaleString(ResManager.loadKDString("跟踪号成本卷算日志", "ScaAutoExecShemeHelper_25", "macc-sca-form", new Object[0])));
        // 单据类型-计划成本计算日志
        businessAndOperKeyNameMap.put("sca_plancostcalclog", new LocaleString(ResManager.loadKDString("计划成本计算日志", "ScaAutoExecShemeHelper_26", "macc-sca-form", new Object[0])));
        // 单据类型-执行采购取价
        businessAndOperKeyNameMap.put("cad_calcruleplan", new LocaleString(ResManager.loadKDString("执行采购取价", "ScaAutoExecShemeHelper_27", "macc-sca-form", new Object[0])));
        // 单据类型-实时成本计算日志
        businessAndOperKeyNameMap.put("aca_realtimecalclog", new LocaleString(ResManager.loadKDString("实时成本计算日志", "ScaAutoExecShemeHelper_33", "macc-sca-form", new Object[0])));
        // 操作-同步制造BOM
        businessAndOperKeyNameMap.put("COSTBOM", new LocaleString(ResManager.loadKDString("同步制造BOM", "ScaAutoExecShemeHelper_10", "macc-sca-form", new Object[0])));
        // 操作-同步制造工艺路线
        businessAndOperKeyNameMap.put("ROUTER", new LocaleString(ResManager.loadKDString("同步制造工艺路线", "ScaAutoExecShemeHelper_11", "macc-sca-form", new Object[0])));
        // 操作-刷新BOM
        businessAndOperKeyNameMap.put("REFRESHBOM", new LocaleString(ResManager.loadKDString("刷新BOM", "ScaAutoExecShemeHelper_23", "macc-sca-form", new Object[0])));
        // 操作-刷新工艺路线
        businessAndOperKeyNameMap.put("REFRESHROUTE", new LocaleString(ResManager.loadKDString("刷新工艺路线", "ScaAutoExecShemeHelper_24", "macc-sca-form", new Object[0])));
        // 操作-从内部系统引入
        businessAndOperKeyNameMap.put("SYSIMPORT", new LocaleString(ResManager.loadKDString("从内部系统引入", "ScaAutoExecShemeHelper_14", "macc-sca-form", new Object[0])));
        // 操作-分配
        businessAndOperKeyNameMap.put("ALLOC", new LocaleString(ResManager.loadKDString("分配", "ScaAutoExecShemeHelper_15", "macc-sca-form", new Object[0])));
        // 操作-从生产工单引入
        businessAndOperKeyNameMap.put("ODERIMPORT", new LocaleString(ResManager.loadKDString("从生产工单引入", "ScaAutoExecShemeHelper_16", "macc-sca-form", new Object[0])));
        // 操作-从工序汇报引入
        businessAndOperKeyNameMap.put("PROREPORT", new LocaleString(ResManager.loadKDString("从工序汇报引入", "ScaAutoExecShemeHelper_17", "macc-sca-form", new Object[0])));
        // 操作-引入数据
        businessAndOperKeyNameMap.put("IMPORT", new LocaleString(ResManager.loadKDString("引入数据", "ScaAutoExecShemeHelper_18", "macc-sca-form", new Object[0])));
        // 操作-开启卷算（按跟踪号进行卷算）
        businessAndOperKeyNameMap.put("STDCOSTCALC", new LocaleString(ResManager.loadKDString("开启卷算（按跟踪号进行卷算）", "ScaAutoExecShemeHelper_28", "macc-sca-form", new Object[0])));
        // 操作-工单关闭自动完工结算
        businessAndOperKeyNameMap.put("AUTOCALC", new LocaleString(ResManager.loadKDString("工单关闭自动完工结算", "ScaAutoExecShemeHelper_29", "macc-sca-form", new Object[0])));
        // 操作-工单关闭自动完工结算（兜底方案）
        businessAndOperKeyNameMap.put("AUTOCALC_PB", new LocaleString(ResManager.loadKDString("工单关闭自动完工结算（兜底方案）", "ScaAutoExecShemeHelper_30", "macc-sca-form", new Object[0])));
        // 操作-完工产品结算
        businessAndOperKeyNameMap.put("FINISH_CALC", new LocaleString(ResManager.loadKDString("完工产品结算", "ScaAutoExecShemeHelper_13", "macc-sca-form", new Object[0])));
        // 操作-计划成本计算
        businessAndOperKeyNameMap.put("PLANCOSTCALC", new LocaleString(ResManager.loadKDString("计划成本计算", "ScaAutoExecShemeHelper_31", "macc-sca-form", new Object[0])));
        // 操作-采购取价
        businessAndOperKeyNameMap.put("PURCHASEPRICING", new LocaleString(ResManager.loadKDString("采购取价", "ScaAutoExecShemeHelper_32", "macc-sca-form", new Object[0])));
        // 操作-实时成本计算
        businessAndOperKeyNameMap.put("REALTIMECALC", new LocaleString(ResManager.loadKDString("实时成本计算", "ScaAutoExecShemeHelper_34", "macc-sca-form", new Object[0])));
        // A new mutable map is returned, so callers may change it without affecting other calls.
        return businessAndOperKeyNameMap;
	}

	/**
	 * 根据方案id执行方案
	 *
	 * @param executeType
	 * @param schemeId
	 * @param userId
	 * @param appId
	 */
	public static void executeSchemeById(ExecuteTypeEnum executeType, Object schemeId, Object userId, Object appId) {
		// Loads the full scheme record, including the entryentity and orgentry collections that
		// buildAutoExecSchemeDTO reads.
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "sca_autoexecsheme");
		// 方案关闭，则不执行
		if("0".equals(scheme.getString("enable"))) {
			// Only the exact string "0" counts as disabled. Any other value lets the scheme run.
			logger.error(ResManager.loadKDString("禁用的自动执行方案，不执行。", "ScaAutoExecShemeHelper_35", "macc-sca-form", new Object[0]));
			return;
		}
		// 没设置执行人，也没传入执行人，则不执行
		if(userId == null && scheme.getLong("executor.id") == 0) {
			// A scheme runs if a userId is passed or the scheme has an executor. When both are
			// present, the passed userId wins in buildAutoExecSchemeDTO.
			logger.error(ResManager.loadKDString("没有设置执行人，不执行。", "ScaAutoExecShemeHelper_36", "macc-sca-form", new Object[0]));
			return;
		}
		// The DTO is filled before the start time is taken, so the logged duration covers the
		// chain run and not the loading of the scheme.
		AutoExecSchemeDTO autoExecSchemeDTO = new AutoExecSchemeDTO();
		buildAutoExecSchemeDTO(scheme, autoExecSchemeDTO, userId, appId);
		// The start time also sets the retention cutoff that writeSchemeLog uses to delete old
		// logs.
		autoExecSchemeDTO.getSchemeLog().setStarttime(TimeServiceHelper.now());
		autoExecSchemeDTO.getSchemeLog().setExecuteType(executeType.getValue());
		// The chain gets the same DTO whose log is written afterwards, so anything recorded into
		// getSchemeLog during exec ends up in the saved log.
		AutoExecInvocationChain invocationChain = new AutoExecInvocationChain(autoExecSchemeDTO);
		invocationChain.exec();
		autoExecSchemeDTO.getSchemeLog().setEndtime(TimeServiceHelper.now());
		// The scheme id is set on the log here, after the chain has run, and writeSchemeLog stores
		// it as the log's scheme reference.
		autoExecSchemeDTO.getSchemeLog().setSchemeId(scheme.getLong("id"));
		// If exec throws, the exception propagates before this call, so no log is saved for that
		// run.
		writeSchemeLog(autoExecSchemeDTO);
	}

	/**
	 * 从sourceList中找出其中一个属性，比如说orgIdAndCostAccountIdList存在 orgId 和 costAccountId，现在只需要orgId或者costAccountId
	 * @param sourceList 原数组
	 * @param index 拿出这里面这个数组的第几个长整型主键
	 * @return
	 */
	public static List<Long> getTargetList(List<Long[]> sourceList, int index) {
		// Picks slot index from each array, in list order, keeping duplicates and nulls. Example:
		// [[1,10,100],[2,20,200]] with index 0 gives [1,2]. Every array must be longer than index,
		// or an ArrayIndexOutOfBoundsException is thrown.
		List<Long> targetList = new ArrayList<>(sourceList.size());
		for (Long[] source : sourceList) {
			targetList.add(source[index]);
		}
		return targetList;
	}

	/**
	 * 获取会计组织-成本中心的map
	 * @param orgList 会计组织集合
	 * @return 会计组织-成本中心的map
	 */
	public static Map<Long, List<Long>> getOrgCostCenterMap(List<Long> orgList) {
		// Runs one query per organization. A repeated organization queries again and overwrites
		// its entry with the same list.
		Map<Long, List<Long>> resultMap = new HashMap<>(16);
		for (Long org : orgList) {
			resultMap.put(org, getCostCenterByOrg(org));
		}
		return resultMap;
	}

	/**
	 * 根据财务组织获取对应的成本执行管理组-person
	 * @param orgId 会计组织Id
	 * @param orgCostAccountUserList 会计组织-核算组-成本执行管理组-person
	 * @return 成本执行管理组-person的Id集合
	 */
	public static List<Long> getUserIdsByOrg(Long orgId, List<Long[]> orgCostAccountUserList) {
		// Scans the org–cost account–user triples that buildAutoExecSchemeDTO builds. Example:
		// rows [1,5,7], [1,6,0], [2,5,9] with orgId 1 give [7]. The row with user 0 is skipped,
		// and a user repeated across rows is returned more than once.
		List<Long> result = new ArrayList<>(16);
		for (Long[] info : orgCostAccountUserList) {
			// orgId is unboxed, so it must not be null. A user of 0 marks a row with no user.
			if (orgId.longValue() == info[0] && info[2] != null && info[2] != 0) {
				result.add(info[2]);
			}
		}
		return result;
	}

	/**
	 * 根据会计组织-核算组主键获取对应的成本执行管理组-person
	 * @param orgId 会计组织Id
	 * @param costAccountId 核算组Id
	 * @param orgCostAccountUserList 会计组织-核算组-成本执行管理组-person
	 * @return 成本执行管理组-person的Id集合
	 */
	public static List<Long> getUserIdsByOrgCostAccount(Long orgId, Long costAccountId, List<Long[]> orgCostAccountUserList) {
		// Same scan as getUserIdsByOrg, but the cost account must also match. Example: rows
		// [1,5,7], [1,6,8] with org 1 and account 5 give [7]. A row whose cost account is 0 only
		// matches costAccountId 0.
		List<Long> result = new ArrayList<>(16);
		for (Long[] info : orgCostAccountUserList) {
			if (orgId.longValue() == info[0] && costAccountId.longValue() == info[1]
					&& info[2] != null && info[2] != 0) {
				result.add(info[2]);
			}
		}
		return result;
	}

    /**
     * 获取会计组织-生产组织/成本中心的map - 分配组件使用
     * @param acctOrgIds 会计组织集合
     * @param appNum 区分应用参数
     * @param entityId 区分分配单参数
     * @return 会计组织-生产组织/成本中心的map
     */
	public static Map<String, Map<Long, List<Long>>> getOrgAndSysImportCostCostCenterMap(List<Long> acctOrgIds, String appNum, String entityId) {
        // The outer map has two keys, "manuorg" and "costcenter", and each maps an accounting
        // organization to its list. For a multi-factory organization, the production organizations
        // are those the user may import for this entity and app, and the cost centers are derived
        // from them. For any other organization, the production list stays empty and the cost
        // centers come straight from the organization.
        Map<String, Map<Long, List<Long>>> resultMap = new HashMap<>(16);
        for (Long orgId : acctOrgIds) {
            List<Long> manuOrgList = new ArrayList<>();
            List<Long> costCenterIds = new ArrayList<>();
            boolean isEnableMultiFactory = kd.macc.cad.common.helper.OrgHelper.isOrgEnableMultiFactory(orgId);
            if(isEnableMultiFactory) {
                if(CadEmptyUtils.isEmpty(manuOrgList)) {
                    manuOrgList = kd.macc.cad.common.helper.ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appNum);
                }
                // appNum is passed as the app number. If it is empty, getCenterIdsByManuOrgIds
                // uses "sca" instead.
                Set<Long> centerIdsByManuOrgIds = getCenterIdsByManuOrgIds(orgId, manuOrgList, appNum);
                // getCenterIdsByManuOrgIds never returns an empty set, so when nothing maps, the
                // cost centers of a multi-factory organization become [-1] and not an empty list.
                if(!CadEmptyUtils.isEmpty(centerIdsByManuOrgIds)) {
                    costCenterIds = new ArrayList<>(centerIdsByManuOrgIds);
                }
            } else {
                // Used for organizations that are not multi-factory. Their "manuorg" entry stays
                // the empty list created above.
                costCenterIds = kd.macc.cad.common.helper.OrgHelper.getCostCentersByOrg(orgId);
            }
            // The inner maps are created on the first organization. With an empty acctOrgIds, the
            // result has neither key.
            resultMap.computeIfAbsent("manuorg", s -> new HashMap<>()).put(orgId, manuOrgList);
            resultMap.computeIfAbsent("costcenter", s -> new HashMap<>()).put(orgId, costCenterIds);
        }
        return resultMap;
    }
	
	/**
	 * Works in two steps. First it reads cost centers from cad_centermanuorg mapping bills for
	 * this organization, the given production organizations and the app, where the bill status is
	 * "C" and the bill is valid now. Then it keeps only those ids that are bos_costcenter records
	 * with orgduty 4.
	 */
	public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList, String appId) {
		if(CadEmptyUtils.isEmpty(appId)) {
		    appId = "sca";
        }
		Set<Long> centerIds = new HashSet<>(20);
		Set<Long> allCenterIds = new HashSet<>(20);
		// One instant is used for both date bounds, so a bill counts when effectdate <= now <
		// expdate.
		Date nowTime = new Date();
		QFilter qFilter = new QFilter("org","=",orgId);
		qFilter.and("manuorg","in",manuList);
		qFilter.and("billstatus","=","C");
		qFilter.and("effectdate","<=",nowTime);
		qFilter.and("expdate",">",nowTime);
		qFilter.and("appnum","=", appId);

        // try-with-resources closes the DataSet after its rows are read. Each row carries one
        // costcenter from the bill's entry rows, and the Set removes duplicates.
        try (DataSet costCenterDs = QueryServiceHelper.queryDataSet("getCenterIdsByManuOrgIds", "cad_centermanuorg", "entryentity.costcenter as costcenterid",
                qFilter.toArray(), null)) {
            for (Row costCenter : costCenterDs) {
                allCenterIds.add(costCenter.getLong("costcenterid"));
            }
        }
        // The second query is skipped when no mapping bill matched.
        if(!CadEmptyUtils.isEmpty(allCenterIds)) {
            // 获取核算成本中心
            QFilter ccFilter = new QFilter("id", "in", allCenterIds);
            // This is the same orgduty 4 filter that getCostCenterByOrg applies.
            ccFilter.and(new QFilter("orgduty", "=", Long.valueOf(4L)));
            try (DataSet basicCostCenterDs = QueryServiceHelper.queryDataSet("getCenterIds", "bos_costcenter", "id", ccFilter.toArray(), null)) {
                for (Row costCenter : basicCostCenterDs) {
                    centerIds.add(costCenter.getLong("id"));
                }
            }
        }
		if(CadEmptyUtils.isEmpty(centerIds)) {
			// -1 marks "no cost center", so callers always get a non-empty set. Example: no bills
			// match, so the result is {-1}.
			centerIds.add(-1L);
		}
		
		return centerIds;
	}
	
    /**
     * Returns the ids of the cost centers whose accountorg is this organization and whose orgduty
     * is 4. A null query result gives an empty list.
     */
    private static List<Long> getCostCenterByOrg(Long orgId) {
        List<Long> result = new ArrayList<>();
        QFilter orgFilter = new QFilter("accountorg", "=", orgId);
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[] { orgFilter, orgdutyFilter }, null);
        if (costCenters != null) {
            for (DynamicObject costCenter : costCenters) {
                result.add(costCenter.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 获取会计组织-核算组的map - 到存货明细
     * @param orgList 会计组织集合
     * @param costAccountList 核算组集合
     * @return 会计组织-核算组的map
     */
    public static Map<Long, List<Long>> getOrgCostAccountMap(List<Long> orgList, List<Long> costAccountList, String appNum) {
        // orgList and costAccountList are read as parallel lists, so costAccountList must be at
        // least as long as orgList. A null or 0 cost account stands for all cost accounts of that
        // organization and replaces any list built so far for it. Any other cost account is
        // appended. Example: orgs [1,1,2] with accounts [5,6,0] give {1:[5,6], 2:[every cost
        // account of org 2]}. Orgs [1,1] with accounts [5,0] give org 1 all its accounts, and the
        // earlier 5 is dropped.
        Map<Long, List<Long>> orgCostAccountMap = new HashMap<>(16);
        for (int i = 0; i < orgList.size(); i++) {
            Long orgId = orgList.get(i);
            Long costAccount = costAccountList.get(i);
            if (costAccount == null || costAccount == 0) {
                // 核算组为空，则查出会计组织下的所有核算组
				DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, Boolean.TRUE, appNum);
				// Keeps the cost accounts in the order the helper returns them.
				List<Long> ids = costAccounts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                orgCostAccountMap.put(orgId, ids);
            } else {
                List<Long> costAccountIds = orgCostAccountMap.get(orgId);
                if (costAccountIds == null) {
                    costAccountIds = new ArrayList<>(1);
                }
                costAccountIds.add(costAccount);
                orgCostAccountMap.put(orgId, costAccountIds);
            }
        }
        return orgCostAccountMap;
    }
    
    /**
     * Builds one sca_schemelog record. The DTO header goes to the header fields, each
     * SchemeLogDetail becomes an entryentity row, and each SchemeLogSubDetail becomes a
     * subentryentity row under that row. Old logs are deleted before the new record is saved.
     */
    private static void writeSchemeLog(AutoExecSchemeDTO autoExecSchemeDTO) {
    		SchemeLog schemeLog = autoExecSchemeDTO.getSchemeLog();
		// 创建自动执行方案日志
    		DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("sca_schemelog");
		dObj.set("scheme", schemeLog.getSchemeId());
		dObj.set("starttime", schemeLog.getStarttime());
		dObj.set("endtime", schemeLog.getEndtime());
		dObj.set("executeresult", schemeLog.getExecuteResult());
		dObj.set("appnum", autoExecSchemeDTO.getAppnum());
		dObj.set("executor", autoExecSchemeDTO.getExecutor());
		dObj.set("executetype", schemeLog.getExecuteType());
		// Stores the duration as hh:mm:ss text computed from the two timestamps.
		dObj.set("executetime", getExecuteTime(schemeLog.getStarttime(), schemeLog.getEndtime()));
		DynamicObjectCollection entryentity = dObj.getDynamicObjectCollection("entryentity");
		List<SchemeLogDetail> schemeLogDetail = schemeLog.getSchemeLogDetail();
		for (SchemeLogDetail logDetail : schemeLogDetail) {
			DynamicObject entry = entryentity.addNew();
			entry.set("businessname", logDetail.getBusinessname());
            entry.set("opername", logDetail.getOpername());
            entry.set("detail", logDetail.getDetail());
            List<SchemeLogSubDetail> schemeLogSubDetail = logDetail.getSchemeLogSubDetail();
            // Sub-rows are only written when sub-details exist. Detail rows from the five-argument
            // buildSchemeLogDetail set none.
            if(!CadEmptyUtils.isEmpty(schemeLogSubDetail)) {
				DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
				for (SchemeLogSubDetail subDetail : schemeLogSubDetail) {
					DynamicObject subEntry = subEntryEntity.addNew();
					subEntry.set("org", subDetail.getOrgId());
                    subEntry.set("costcenter", subDetail.getCostCenterId());
                    subEntry.set("costaccount", subDetail.getCostAccountId());
                    subEntry.set("successqty", subDetail.getSuccessqty());
				}
			}
		}
		
		// 清除7天之前的日志
		Date delDate = DateUtils.getLastSeveralDay(schemeLog.getStarttime(), -7);

		// The comparison is strict, so a log that starts exactly at the cutoff is kept.
		QFilter delDateQF = new QFilter("starttime", "<", delDate);
		
		// The filter only looks at starttime, so old logs of every scheme and app are deleted, not
		// only those of this scheme.
		DeleteServiceHelper.delete("sca_schemelog", new QFilter[] {delDateQF});
		
		// The save happens after the delete, so the new log is never removed by it.
		SaveServiceHelper.save(new DynamicObject[]{dObj});
	}
    
    /**
     * Adds one detail row to the DTO's log in call order, so the rows follow the order of the
     * steps. Both names are localized at call time, through a map that is rebuilt on each call.
     * entityName and operKey must both be keys of getBussinessAndOperKeyNameMap, because get
     * returns null for any other key and toString is then called on it.
     */
    public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO, String executeResult,
                                            String entityName, String operKey, String detail, List<SchemeLogSubDetail> schemeLogSubDetail) {
        // A null result leaves the scheme's current execute result unchanged. A later call can
        // overwrite the result, but neither null nor a later SUCCESS clears an earlier FAIL, so a
        // scheme with a failed step is logged as failed.
        if (executeResult != null && !SchemeExecuteResultEnum.FAIL.getValue().equals(autoExecSchemeDTO.getSchemeLog().getExecuteResult())) {
            autoExecSchemeDTO.getSchemeLog().setExecuteResult(executeResult);
        }
        
        List<SchemeLogDetail> schemeLogDetailList = autoExecSchemeDTO.getSchemeLog().getSchemeLogDetail();
        Map<String, LocaleString> businessAndOperKeyNameMap = ScaAutoExecShemeHelper.getBussinessAndOperKeyNameMap();
        
        SchemeLogDetail schemeLogDetail = new SchemeLogDetail();
        schemeLogDetail.setBusinessname(businessAndOperKeyNameMap.get(entityName).toString());
        schemeLogDetail.setOpername(businessAndOperKeyNameMap.get(operKey).toString());
        schemeLogDetail.setDetail(detail);
        schemeLogDetail.setSchemeLogSubDetail(schemeLogSubDetail);
        
        schemeLogDetailList.add(schemeLogDetail);
    }
    
    /**
     * Same as the six-argument overload, but without sub-details. Example of how the result folds:
     * the log starts with no result, SUCCESS sets SUCCESS, FAIL sets FAIL, and a later SUCCESS or
     * null leaves FAIL.
     */
    public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO, String executeResult,
                                            String entityName, String operKey, String detail) {
        if (executeResult != null && !SchemeExecuteResultEnum.FAIL.getValue().equals(autoExecSchemeDTO.getSchemeLog().getExecuteResult())) {
            autoExecSchemeDTO.getSchemeLog().setExecuteResult(executeResult);
        }
        
        List<SchemeLogDetail> schemeLogDetailList = autoExecSchemeDTO.getSchemeLog().getSchemeLogDetail();
        Map<String, LocaleString> businessAndOperKeyNameMap = ScaAutoExecShemeHelper.getBussinessAndOperKeyNameMap();
        
        SchemeLogDetail schemeLogDetail = new SchemeLogDetail();
        schemeLogDetail.setBusinessname(businessAndOperKeyNameMap.get(entityName).toString());
        schemeLogDetail.setOpername(businessAndOperKeyNameMap.get(operKey).toString());
        schemeLogDetail.setDetail(detail);
        
        schemeLogDetailList.add(schemeLogDetail);
    }
    
    /**
     * Reads the success map or the failure map, depending on isSuccess, and returns the value of
     * the first entry its iterator yields. With several entries, which one comes first depends on
     * the map's iteration order. An empty map makes next() throw NoSuchElementException.
     */
    public static String getMsgFromExecuteResult(ExecuteResult executeResult) {
    		Map<String, String> info;
        if (executeResult.isSuccess()) {
        	   info = executeResult.getSuccessInfo();
        } else {
        	   info = executeResult.getFalseInfo();
        }
		Map.Entry<String, String> msgEntry = info.entrySet().iterator().next();
		return msgEntry.getValue();
    }
    
    /**
     * Looks up the "name" field of one record of the given entity by id. A missing record gives
     * "".
     */
    public static String getNameById(String entityName, Long id) {
    		DynamicObject query = QueryServiceHelper.queryOne(entityName, "name", new QFilter[] {new QFilter("id", "=", id)});
    		
    		return query == null ? "" : query.getString("name");
    }

    /**
     * A null appId becomes "". A passed userId is turned into text and parsed, so it must be
     * numeric, or Long.parseLong throws NumberFormatException.
     */
    private static void buildAutoExecSchemeDTO(DynamicObject scheme, AutoExecSchemeDTO autoExecSchemeDTO, Object userId, Object appId) {
        // 应用及执行人（未传入时取方案配置的执行人）
        autoExecSchemeDTO.setAppnum((appId == null ? "" : appId.toString()));
        autoExecSchemeDTO.setExecutor(userId == null ? scheme.getLong("executor.id") : Long.parseLong(String.valueOf(userId)));

        // 业务类型-操作key-操作
        DynamicObjectCollection operationentry = scheme.getDynamicObjectCollection("entryentity");
        // Each operation row becomes a pair of {businesstype, operation number}, in the order of
        // the rows.
        List<String[]> entityAndOperKeyList = new ArrayList<>(operationentry.size());
        for (DynamicObject operInfo : operationentry) {
            String[] entityAndOperKeyArr = new String[2];
            entityAndOperKeyArr[0] = operInfo.getString("businesstype");
            entityAndOperKeyArr[1] = operInfo.getString("autoexecoper.number");
            entityAndOperKeyList.add(entityAndOperKeyArr);
        }
        autoExecSchemeDTO.setEntityAndOperKeyList(entityAndOperKeyList);

        // 会计组织-核算组-成本执行管理组-person
        DynamicObjectCollection orgentry = scheme.getDynamicObjectCollection("orgentry");
        // Each organization row becomes {org, cost account, user}. getLong returns a primitive, so
        // no slot is null. The user lookups treat a user of 0 as no user.
        List<Long[]> orgCostAccountUserList = new ArrayList<>(orgentry.size());
        for (DynamicObject orgentryInfo : orgentry) {
            Long[] orgCostAccountUserArr = new Long[3];
            orgCostAccountUserArr[0] = orgentryInfo.getLong("org.id");
            orgCostAccountUserArr[1] = orgentryInfo.getLong("costaccount.id");
            orgCostAccountUserArr[2] = orgentryInfo.getLong("user.id");
            orgCostAccountUserList.add(orgCostAccountUserArr);
        }
        autoExecSchemeDTO.setOrgCostAccountUserList(orgCostAccountUserList);
    }
    
    /**
     * Splits the difference in milliseconds into hours, minutes and seconds. Example: 3,725,500 ms
     * gives 1 hour, leaving 125,500, which gives 2 minutes, leaving 5,500, which gives 5 seconds,
     * so "01:02:05". %02d pads to two digits but does not cut off, so 100 hours prints as 100.
     */
    private static String getExecuteTime(Date startTime, Date endTime) {
        try {
            long diff = endTime.getTime() - startTime.getTime();
            long hours = diff / (1000 * 60 * 60);
            long minutes = (diff - hours * (1000 * 60 * 60)) / (1000 * 60);
            long seconds = (diff - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / 1000 ;
            // A run shorter than one second is shown as "00:00:01", so a logged run never reads as
            // zero time.
            if (hours == 0 && minutes == 0 && seconds == 0) {
                seconds = 1;
            }
            return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        } catch (Exception e) {
            logger.error(e);
            // A failure, such as a null date, is logged and "00:00:00" is returned, so the log
            // record can still be saved.
            return "00:00:00";
        }
    }

}
