/*
 * Builds or clears work-in-process opening results in aca_calcresult from the aca_wipcostinit
 * bills of one org and a set of cost accounts. The public entry first reads the bills through
 * getQtyAmount. That method sums the rows into a sorted map with one cost-object-level summary per
 * product and one material-level summary per sub-material and cost element. When clearing, it
 * deletes the results for the period before each start period. Otherwise newCalcResult groups the
 * summaries by product and saves one staged result per group: one final-result row plus one detail
 * row per material-level summary. Previous periods are cached per cost account within one call.
 */
package kd.macc.sca.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.BillBaseEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 存货核算计算结果相关初始化工具类
 *
 */
public class AcaInitHelper {

    /**
     * Entity key of the result records built and saved here; the delete step names the same entity
     * by a literal.
     */
    public static final String ENTITY_ACA_CALCRESULT = "aca_calcresult";

    private static final Log logger = LogFactory.getLog(AcaInitHelper.class);

    /**
     * 保存计算结果期末在产品信息
     *
     * @param orgId
     * @param costAccountIdAndStartPeriodMap
     */
    public static void insertOrUpdateCalcResultPeriodEndInfo(Long orgId, Map<Long, DynamicObject> costAccountIdAndStartPeriodMap, boolean isClear) {
        Set<Long> costAccountIds = costAccountIdAndStartPeriodMap.keySet();
        // Only each period's primary key is kept, and a period shared by several cost accounts
        // becomes one set entry.
        Set<Object> periodIds = costAccountIdAndStartPeriodMap.entrySet().stream().map(item -> item.getValue().getPkValue()).collect(Collectors.toSet());
        Map<String, WipCostInitInfo> qtyAmountMap = getQtyAmount(orgId, costAccountIds);
        // With isClear the call only deletes and returns without inserting. Without it, nothing is
        // deleted first, so results already stored stay alongside the new ones.
        if (isClear) {
            deletePrePeriodCalcResult(orgId, costAccountIds, periodIds);
            return;
        }
        newCalcResult(orgId, qtyAmountMap);
    }


    /**
     * 存货核算-存货数据初始化时生成在产品初始化数据
     *
     * @param orgId
     * @param qtyAmountMap
     */
    private static void newCalcResult(Long orgId, Map<String, WipCostInitInfo> qtyAmountMap) {
        Collection<WipCostInitInfo> wipCostInitInfos = qtyAmountMap.values();
        // Each group becomes one result record, and a product's cost-object-level summary falls
        // into the same group as its material-level summaries.
        Map<String, List<WipCostInitInfo>> wipCostInitInfoMap = constructWipCostInitInfoMap(wipCostInitInfos);
        Map<Object, DynamicObject> costObjMap = getCostObjInfo(wipCostInitInfos);

        List<DynamicObject> calcResultsForInsert = new ArrayList<>(10);
        // Cache of previous period per cost account, so the period lookups run once per account
        // rather than once per group.
        Map<Long, Object> costAccountPeriodMap = Maps.newHashMap();
        for (Map.Entry<String, List<WipCostInitInfo>> entry : wipCostInitInfoMap.entrySet()) {
            List<WipCostInitInfo> wipCostInitInfoList = entry.getValue();
            if (CadEmptyUtils.isEmpty(wipCostInitInfoList)) {
                continue;
            }
            // Index 0 is the cost-object-level summary. The summaries arrive in TreeMap key order,
            // and a key sorts before the longer keys that extend it, so 1@2@4@3 comes ahead of
            // 1@2@4@3@7@8@9. Every group holds that summary because getQtyAmount creates one for
            // the first row of each product.
            long costAccountId = wipCostInitInfoList.get(0).getCostAccountId();
            long costObjId = wipCostInitInfoList.get(0).getCostObjId();
            Object previousPeriod = costAccountPeriodMap.get(costAccountId);
            // On the first group of an account, the current period is loaded, and a business
            // exception ends the whole run if there is none. The period before it is cached and
            // written on every result of that account.
            if (null == previousPeriod) {
                DynamicObject periodObj = PeriodHelper.getCurrentPeriod(costAccountId);
                // 校验本期
                if (null == periodObj) {
                    throw new KDBizException(ResManager.loadKDString("未获取到成本账簿的当前期间，请确认成本账簿是否在存货核算进行初始化。",
                            "DiffInitializeAction_0", "macc-sca-algox", new Object[0]));
                }
                // 获取上期
                previousPeriod = PeriodHelper.getPreviousPeriod(periodObj.getPkValue());
                costAccountPeriodMap.put(costAccountId, previousPeriod);
            }
            //保存在产品计算结果表
            DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject(ENTITY_ACA_CALCRESULT);
            // Each result gets a newly generated bill number, is dated now, and is saved in the
            // staged bill status.
            calcResult.set("billno", ID.genStringId());
            calcResult.set("org", orgId);
            calcResult.set("costobject", costObjId);
            calcResult.set("costaccount", costAccountId);
            calcResult.set("costcenter", wipCostInitInfoList.get(0).getCostCenterId());
            calcResult.set("period", previousPeriod);
            calcResult.set("bizdate", TimeServiceHelper.now());
            calcResult.set("currency", wipCostInitInfoList.get(0).getCurrencyId());
            calcResult.set("billstatus", BillBaseEnum.BILL_STATUS_STAGED.getValue());
            calcResult.set("createtime", TimeServiceHelper.now());
            DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");
            for (WipCostInitInfo wipCostInitInfo : wipCostInitInfoList) {
                // Only the clone made in getQtyAmount for a product's first row carries this flag,
                // so each record gets exactly one final-result row.
                if (wipCostInitInfo.isCostObjLevel()) {
                    DynamicObject finalResultRow = entryEntity.addNew();
                    finalResultRow.set("type", "finalResult");
                    finalResultRow.set("relacostobject", costObjId);
                    finalResultRow.set("relaproducttype", "C");
                    // Reading index 0 instead of the loop variable gives the same entry, because
                    // the flagged summary is the first in its group.
                    finalResultRow.set("pdendqty", wipCostInitInfoList.get(0).getInitQty());
                    finalResultRow.set("pdendamount", wipCostInitInfoList.get(0).getInitAmount());
                    finalResultRow.set("yearpdsumqty", wipCostInitInfoList.get(0).getYearInputQty());
                    finalResultRow.set("yearpdsumamount", wipCostInitInfoList.get(0).getYearInputAmt());
                    finalResultRow.set("yearsumcomqty", wipCostInitInfoList.get(0).getYearFinishQty());
                    finalResultRow.set("yearsumcomamount", wipCostInitInfoList.get(0).getYearFinishAmt());
                    setMaterialInfo(costObjMap, wipCostInitInfoList.get(0), finalResultRow);
                } else {
                    DynamicObject detailRow = entryEntity.addNew();
                    detailRow.set("type", "detail");
                    detailRow.set("relacostobject", costObjId);
                    detailRow.set("relaproducttype", "C");
                    detailRow.set("submaterial", wipCostInitInfo.getSubMaterialId());
                    // A sub-material id that CadEmptyUtils treats as non-empty marks a
                    // material-fee line; any other marks a processing-fee line.
                    if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getSubMaterialId())) {
                        // 物料费用
                        detailRow.set("feetype", "materialFee");
                    } else {
                        // 加工费用
                        detailRow.set("feetype", "mfgFee");
                    }
                    detailRow.set("outsourcetype", wipCostInitInfo.getOutsourcetype());
                    detailRow.set("submatversion", wipCostInitInfo.getSubMatVersionId());
                    detailRow.set("subauxpty", wipCostInitInfo.getSubMatAuxPtyId());
                    detailRow.set("element", wipCostInitInfo.getElementId());
                    detailRow.set("subelement", wipCostInitInfo.getSubElementId());
                    // Of the values written here, subQty is the only one the summary step may
                    // leave null, so an empty quantity is written as zero.
                    detailRow.set("pdendqty", CadEmptyUtils.isEmpty(wipCostInitInfo.getSubQty()) ? 0 : wipCostInitInfo.getSubQty());
                    detailRow.set("pdendamount", wipCostInitInfo.getSubAmount());
                    detailRow.set("yearpdsumqty", wipCostInitInfo.getMatYearInputQty());
                    detailRow.set("yearpdsumamount", wipCostInitInfo.getMatYearInputAmt());
                    detailRow.set("yearsumcomqty", wipCostInitInfo.getMatYearFinishQty());
                    detailRow.set("yearsumcomamount", wipCostInitInfo.getMatYearFinishAmt());
                    // Divided to ten decimal places, half up, and only when both values are
                    // non-empty; otherwise the field stays unset. Example: 100 / 3 gives
                    // 33.3333333333.
                    if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishAmt()) && !CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty())) {
                        // 累计完工单位成本=累计完工总金额/累计完工总数量
                        detailRow.set("yearsumcomunitcost", wipCostInitInfo.getMatYearFinishAmt().divide(wipCostInitInfo.getMatYearFinishQty(), 10, BigDecimal.ROUND_HALF_UP));
                    }
                    // Divides this material's year finished quantity by the product's year
                    // finished quantity, taken from the cost-object-level summary at index 0.
                    // Example: 30 / 12 gives 2.5000000000.
                    if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty()) && !CadEmptyUtils.isEmpty(wipCostInitInfoList.get(0).getYearFinishQty())) {
                        // 累计完工使用量=当前物料累计完工数量/当前产品累计完工总数量
                        detailRow.set("yearsumcomuse", wipCostInitInfo.getMatYearFinishQty().divide(wipCostInitInfoList.get(0).getYearFinishQty(), 10, BigDecimal.ROUND_HALF_UP));
                    }
                    setMaterialInfo(costObjMap, wipCostInitInfo, detailRow);
                }
            }
            calcResultsForInsert.add(calcResult);
        }
        // All results are saved in one call, and the call is skipped when no group produced a
        // record.
        if (!CadEmptyUtils.isEmpty(calcResultsForInsert)) {
            SaveServiceHelper.save(calcResultsForInsert.toArray(new DynamicObject[0]));
        }
    }

    private static Map<Object, DynamicObject> getCostObjInfo(Collection<WipCostInitInfo> wipCostInitInfos) {
        // Ids are collected into a set, so each cost object is requested once. The result is
        // indexed by primary key for setMaterialInfo.
        Set<Long> costObjIds = wipCostInitInfos.stream().map(item -> item.getCostObjId()).collect(Collectors.toSet());
        DynamicObject[] costObjects = BusinessDataServiceHelper.load(
                costObjIds.toArray(), MetadataServiceHelper.getDataEntityType("cad_costobject"));
        return Arrays.stream(costObjects).collect(Collectors.toMap(e -> e.getPkValue(), e -> e));
    }

    /**
     * 根据组织、成本账簿、产品、成本中心分组，方便给一个产品下的所有物料以及相关成本要素的成本数据赋值
     *
     * @param wipCostInitInfos
     * @return
     */
    private static Map<String, List<WipCostInitInfo>> constructWipCostInitInfoMap(Collection<WipCostInitInfo> wipCostInitInfos) {
        Map<String, List<WipCostInitInfo>> wipCostInitMap = new HashMap<>(16);
        for (WipCostInitInfo wipCostInitInfo : wipCostInitInfos) {
            long org = wipCostInitInfo.getOrgId();
            long costAccountId = wipCostInitInfo.getCostAccountId();
            long costObjId = wipCostInitInfo.getCostObjId();
            long costCenterId = wipCostInitInfo.getCostCenterId();
            // Example key: org 1, account 2, cost object 3, cost center 4 gives 1@2@3@4. This
            // order differs from the key in getQtyAmount, which puts the cost center first, but
            // each key is used only within its own map.
            String key = org + "@" + costAccountId + "@" + costObjId + "@" + costCenterId;
            List<WipCostInitInfo> wipCostInitInfoList = wipCostInitMap.get(key);
            // The list is created on the first entry for a key and appended to afterwards, so list
            // order follows the input order.
            if (CadEmptyUtils.isEmpty(wipCostInitInfoList)) {
                wipCostInitInfoList = new ArrayList<>(10);
                wipCostInitInfoList.add(wipCostInitInfo);
                wipCostInitMap.put(key, wipCostInitInfoList);
            } else {
                wipCostInitInfoList.add(wipCostInitInfo);
            }
        }
        return wipCostInitMap;
    }

    private static void setMaterialInfo(Map<Object, DynamicObject> costObjMap, WipCostInitInfo wipCostInitInfo, DynamicObject detailRow) {
        // When the cost object was not loaded, the row gets no material data and no sub-item rows.
        DynamicObject costObj = costObjMap.get(wipCostInitInfo.getCostObjId());
        if (costObj == null) {
            return;
        }
        detailRow.set("material", costObj.getDynamicObject("material"));
        detailRow.set("auxpty", costObj.getDynamicObject("auxpty"));
        detailRow.set("matversion", costObj.getDynamicObject("bomversion"));

        // The JSON holds an array, and each element becomes one subdetail row. For the
        // final-result row the JSON comes from the cost-object-level summary, which starts from
        // the first material-level row of that product.
        if (!StringUtils.isEmpty(wipCostInitInfo.getSubitemjson())) {
            JSONArray arr =  JSON.parseArray(wipCostInitInfo.getSubitemjson());
            DynamicObjectCollection subdetail = detailRow.getDynamicObjectCollection("subdetail");
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj =  arr.getJSONObject(i);
                DynamicObject subitemRow = subdetail.addNew();
                subitemRow.set("selement",obj.getLong("selement"));
                subitemRow.set("ssubelement",obj.getLong("ssubelement"));
                // JSON keys differ from row field names: samount feeds the period-end amount,
                // syearinamt the year input amount and syearcomamt the year completed amount.
                subitemRow.set("spdendamt", obj.getBigDecimal("samount"));
                subitemRow.set("spdyearsumamt", obj.getBigDecimal("syearinamt"));
                subitemRow.set("spdyearcomamt", obj.getBigDecimal("syearcomamt"));
            }
        }
    }

    /**
     * 存货核算-删除以该账簿-上期的数据
     *
     * @param orgId
     * @param costAccountIds
     * @param periodIds
     */
    private static void deletePrePeriodCalcResult(Long orgId, Set<Long> costAccountIds, Set<Object> periodIds) {
        // 组织
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        // 成本账簿
        QFilter costAccountFilter = new QFilter("costaccount", "in", costAccountIds);
        // 上期
        List<DynamicObject> periodObjList = new ArrayList<>(10);
        // Start periods that have no previous period are skipped.
        for (Object periodId : periodIds) {
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(periodId);
            if (previousPeriod != null) {
                periodObjList.add(previousPeriod);
            }
        }

        // The default filter on period id 0 keeps a period condition on the delete when no
        // previous period was found, rather than leaving the period unfiltered across those
        // accounts.
        QFilter periodIdFilter = new QFilter("period", "=", 0);
        if (!CadEmptyUtils.isEmpty(periodObjList)) {
            Set<Object> previousPeriodIds = periodObjList.stream().map(item -> item.getPkValue()).collect(Collectors.toSet());
            periodIdFilter = new QFilter("period", "in", previousPeriodIds);
        }
        QFilter[] filters = new QFilter[]{orgIdFilter, costAccountFilter, periodIdFilter};
        DeleteServiceHelper.delete("aca_calcresult", filters);
    }

    /**
     * 存货核算存货数据初始化界面汇总下数量、金额等信息
     *
     * @param orgId
     * @param costAccountIds
     * @return
     */
    private static Map<String, WipCostInitInfo> getQtyAmount(Long orgId, Set<Long> costAccountIds) {
        // The TreeMap sorts keys as strings, placing each cost-object key before every longer key
        // that extends it; newCalcResult relies on that order.
        Map<String, WipCostInitInfo> qtyAmountMap = new TreeMap<>();
        // The try block closes the DataSet after iteration.
        try (DataSet costInitInfo = getCostInitInfo(orgId, costAccountIds)) {
            for (Row row : costInitInfo) {
                long org = row.getLong("org");
                long costAccount = row.getLong("costaccount");
                long costCenter = row.getLong("costcenter");
                long costObject = row.getLong("costobject");
                long currencyId = row.getLong("currency");

                long subMaterial = row.getLong("submateriel");// 父项物料-子项
                long subMatVersion = row.getLong("submatversion");// 父项版本-子项物料的版本
                long subMatAuxPty = row.getLong("subauxpty");// 父项辅助属性-子项物料的辅助属性

                long element = row.getLong("element");
                long subElement = row.getLong("subelement");

                // Missing amounts and quantities default to zero so later add and compare calls
                // never meet null; initAmt and subQty are kept as read and may be null.
                BigDecimal amount = (row.getBigDecimal("amount") == null) ? BigDecimal.ZERO : row.getBigDecimal("amount");
                BigDecimal initQty = (row.getBigDecimal("initqty") == null) ? BigDecimal.ZERO : row.getBigDecimal("initqty");
                BigDecimal initAmt = row.getBigDecimal("initamt");
                BigDecimal subQty = row.getBigDecimal("subqty");
                BigDecimal subAmount = (row.getBigDecimal("subamount") == null) ? BigDecimal.ZERO : row.getBigDecimal("subamount");
                BigDecimal yearInputQty = (row.getBigDecimal("yearinputqty") == null) ? BigDecimal.ZERO : row.getBigDecimal("yearinputqty");
                BigDecimal yearInputAmt = (row.getBigDecimal("yearinputamt") == null) ? BigDecimal.ZERO : row.getBigDecimal("yearinputamt");
                BigDecimal yearFinishQty = (row.getBigDecimal("yearfinishqty") == null) ? BigDecimal.ZERO : row.getBigDecimal("yearfinishqty");
                BigDecimal yearFinishAmt = (row.getBigDecimal("yearfinishamt") == null) ? BigDecimal.ZERO : row.getBigDecimal("yearfinishamt");
                BigDecimal matYearInputQty = (row.getBigDecimal("matyearinputqty") == null) ? BigDecimal.ZERO : row.getBigDecimal("matyearinputqty");
                BigDecimal matYearInputAmt = (row.getBigDecimal("matyearinputamt") == null) ? BigDecimal.ZERO : row.getBigDecimal("matyearinputamt");
                BigDecimal matYearFinishQty = (row.getBigDecimal("matyearfinishqty") == null) ? BigDecimal.ZERO : row.getBigDecimal("matyearfinishqty");
                BigDecimal matYearFinishAmt = (row.getBigDecimal("matyearfinishamt") == null) ? BigDecimal.ZERO : row.getBigDecimal("matyearfinishamt");
                // 子项要素类型不是料(001)或费(002)时，为零的物料级金额取成本要素行的金额
                String subEleType = row.getString("subeletype");
                if (!"001".equals(subEleType) && !"002".equals(subEleType)) {
                    // Example: for a row whose sub-element type is neither 001 nor 002, with
                    // matYearInputAmt 0 and yearInputAmt 50, the material-level input amount
                    // becomes 50.
                    if (BigDecimal.ZERO.compareTo(matYearInputAmt) == 0) {
                        matYearInputAmt = yearInputAmt;
                    }
                    if (BigDecimal.ZERO.compareTo(matYearFinishAmt) == 0) {
                        matYearFinishAmt = yearFinishAmt;
                    }
                    if (BigDecimal.ZERO.compareTo(subAmount) == 0) {
                        subAmount = amount;
                    }
                }

                String outsourcetype = row.getString("outsourcetype");
                String subitemjson = row.getString("subitemjson");

                // 构造物料级的汇总层数据
                WipCostInitInfo wipCostInitInfoForMat = new WipCostInitInfo.Builder().orgId(org).costObjId(costObject)
                        .costAccountId(costAccount).costCenterId(costCenter).currencyId(currencyId).
                                yearFinishQty(yearFinishQty).yearFinishAmt(yearFinishAmt)
                        .yearInputQty(yearInputQty).yearInputAmt(yearInputAmt)
                        .subMaterialId(subMaterial).subMatVersionId(subMatVersion).subMatAuxPtyId(subMatAuxPty)
                        .elementId(element).subElementId(subElement)
                        .initQty(initQty).initAmount(initAmt)
                        .subQty(subQty).subAmount(subAmount).amount(amount)
                        .matYearInputQty(matYearInputQty).matYearInputAmt(matYearInputAmt)
                        .matYearFinishQty(matYearFinishQty).matYearFinishAmt(matYearFinishAmt)
                        .outsourcetype(outsourcetype).subitemjson(subitemjson)
                        .build();

                // The material key extends the cost-object key with sub-material, element and
                // sub-element, e.g. 1@2@4@3 and 1@2@4@3@7@8@9. A later row with the same material
                // key replaces the earlier summary.
                String costObjKey = org + "@" + costAccount + "@" + costCenter + "@" + costObject;
                String subMaterialKey = costObjKey + "@" + subMaterial + "@" + element + "@" + subElement;
                qtyAmountMap.put(subMaterialKey, wipCostInitInfoForMat);
                // Only the first row of a product creates its cost-object-level summary; later
                // rows add their material-level amounts to it.
                if (qtyAmountMap.containsKey(costObjKey)) {
                    WipCostInitInfo costWipInfo = qtyAmountMap.get(costObjKey);
                    // 同一个产品不同成本要素金额叠加
                    costWipInfo.setMatYearInputAmt(costWipInfo.getMatYearInputAmt().add(matYearInputAmt));
                    costWipInfo.setMatYearFinishAmt(costWipInfo.getMatYearFinishAmt().add(matYearFinishAmt));
                    costWipInfo.setYearInputAmt(costWipInfo.getMatYearInputAmt());
                    costWipInfo.setYearFinishAmt(costWipInfo.getMatYearFinishAmt());
                } else {
                    // 构造成本对象级的汇总层数据，表体中的金额=父项的累计投料金额、累计完工总金额
                    WipCostInitInfo wipCostInitInfoForCostObjLevel = new WipCostInitInfo.Builder().build();
                    try {
                        // The cost-object summary starts from the first material-level row's
                        // values, including its header quantities and currency.
                        wipCostInitInfoForCostObjLevel = wipCostInitInfoForMat.clone();
                    } catch (CloneNotSupportedException e) {
                        logger.error(e);
                    }
                    // The flag makes newCalcResult write this entry as the final-result row.
                    wipCostInitInfoForCostObjLevel.setCostObjLevel(true);
                    qtyAmountMap.put(costObjKey, wipCostInitInfoForCostObjLevel);
                }
            }
        }
        return qtyAmountMap;
    }

    /**
     * 取存货核算-存货数据初始化信息
     *
     * @param orgId
     * @param costAccountIds
     * @return
     */
    private static DataSet getCostInitInfo(Long orgId, Set<Long> costAccountIds) {
        String algoKey = AcaInitHelper.class.getName() + ".getCostInitInfo";
        // Fields from the header, the cost-element entry and the sub-material entry are selected
        // together, so each returned row carries its header and cost-element values alongside one
        // sub-material line.
        String selectFields = "org, costaccount, costcenter, costobject, initqty, initamt, currency,yearinputqty,yearfinishqty,"
                // 成本要素分录
                + "entryentity.outsourcetype outsourcetype,entryentity.element element,entryentity.subelement subelement,entryentity.subelement.type subeletype,entryentity.amount amount,entryentity.yearinputamt yearinputamt,entryentity.yearfinishamt yearfinishamt,"
                // 子项物料分录
                + "entryentity.subentryentity.submateriel submateriel, entryentity.subentryentity.submatversion submatversion, entryentity.subentryentity.subauxpty subauxpty,"
                + "entryentity.subentryentity.subqty subqty,entryentity.subentryentity.subamount subamount,"
                + "entryentity.subentryentity.matyearinputqty matyearinputqty,entryentity.subentryentity.matyearinputamt matyearinputamt,"
                + "entryentity.subentryentity.matyearfinishqty matyearfinishqty,entryentity.subentryentity.matyearfinishamt matyearfinishamt,"
                + "entryentity.subentryentity.subitemjson_tag subitemjson";

        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdsFilter = new QFilter("costaccount", "in", costAccountIds);
        QFilter[] filters = new QFilter[]{orgIdFilter, costAccountIdsFilter};
        // No sort order is requested, so the row order is left to the query; getQtyAmount sorts
        // its result by key.
        return QueryServiceHelper.queryDataSet(algoKey, "aca_wipcostinit", selectFields, filters, null, -1);
    }
}
