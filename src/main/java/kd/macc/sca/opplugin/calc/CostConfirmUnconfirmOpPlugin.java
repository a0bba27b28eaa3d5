/*
 * Reverses the confirmation of cost confirmation bills (sca_costconfirm) in two phases that share
 * one lazily created FinishDiffBillSearcher and its maps from confirmation bill to
 * finish-difference bills to cost adjustment bills. Before the transaction, audited adjustment
 * bills (cal_stdcostdiffbill) are unaudited, and confirmed next-period bills for the same cost
 * objects are un-confirmed through a nested op_unconfirm call. Any bill whose dependency fails is
 * removed from the valid entities and gets an error. After the transaction, the adjustment and
 * finish-difference bills are deleted and the bills are set back to status A. Joint-product
 * differences on the source calculation results are folded back into the main product, and the
 * calculation results, cost objects, object-account links and change records are updated.
 */
package kd.macc.sca.opplugin.calc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.ShareHelper;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;

/**
 * 按成本核算对象反确认
 * <P>
 * 反确认逻辑：
 * <p>
 * 1. 检查是否需要反审核关联的成本调整单；
 * <p>
 * 2. 删除关联的成本调整单；
 * <p>
 * 3. 解除联产品分摊；
 * <p>
 * 4. 更新当前的核算结果的单据状态为未确认；
 */
public class CostConfirmUnconfirmOpPlugin extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(CostConfirmUnconfirmOpPlugin.class);

    /**
     * Shared by the validator, beforeExecuteOperationTransaction and endOperationTransaction, so
     * all of them read the same bill links without searching again.
     */
    private FinishDiffBillSearcher finishDiffBillSearcher;
    private CostConfirm_Object costObjectHelper;
    private CostConfirm_ChangeRecord changeRecordHelper;
    private CostConfirm_Object2Account object2AccountHelper;

    /**
     * Lazy getter that creates the searcher once and returns the same instance afterwards; the
     * validator and both transaction phases depend on getting this one instance.
     */
    public FinishDiffBillSearcher getFinishDiffBillSearcher() {
        if (this.finishDiffBillSearcher == null) {
            this.finishDiffBillSearcher = new FinishDiffBillSearcher();
        }
        return this.finishDiffBillSearcher;
    }


    /**
     * Lazy getter for the cost object status helper that is used at the end of
     * endOperationTransaction.
     */
    public CostConfirm_Object getCostObjectHelper() {
        if (this.costObjectHelper == null) {
            this.costObjectHelper = new CostConfirm_Object();
        }
        return this.costObjectHelper;
    }

    /**
     * Lazy getter for the change record helper; it is created on first use and reused after that.
     */
    public CostConfirm_ChangeRecord getChangeRecordHelper() {
        if (this.changeRecordHelper == null) {
            this.changeRecordHelper = new CostConfirm_ChangeRecord();
        }
        return this.changeRecordHelper;
    }

    /**
     * Lazy getter for the object-to-account helper; endOperationTransaction passes it the
     * account-to-object map built by getConfirmBill.
     */
    public CostConfirm_Object2Account getObject2AccountHelper() {
        if (this.object2AccountHelper == null) {
            this.object2AccountHelper = new CostConfirm_Object2Account();
        }
        return this.object2AccountHelper;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads these fields on the data entities, because later steps read srcbill,
        // costobject.id, org.id, costaccount.id and period.id from them.
        List<String> fieldKeys = e.getFieldKeys();
        // 业务状态
        fieldKeys.add("bizstatus");
        // 成本核算对象
        fieldKeys.add("costobject");
        // 成本结果表ID
        fieldKeys.add("srcbill");
        // 期间
        fieldKeys.add("period");
        // Org and cost account are used for the next-period filter and for the main/joint product
        // lookup; cost center is loaded with them.
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("costcenter");
    }

    /**
     * 自定义校验器
     *
     * @param e 添加校验器的事件类
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator receives the shared searcher, so whatever it finds can be reused before
        // the transaction instead of searching a second time.
        CostUnConfirmPeriodValidator validator = new CostUnConfirmPeriodValidator();
        validator.setFinishDiffBillSearcher(getFinishDiffBillSearcher());
        e.getValidators().add(validator);
        logger.info("成本确认单反确认：开始");
    }

    /**
     * 在执行业务操作事务开启前触发，用于对所有单据完成业务操作。
     *
     * @param e 事务操作事件参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        FinishDiffBillSearcher billSearcher = getFinishDiffBillSearcher();
        // Searches only if nothing is cached yet, for example when the validator did not populate
        // the searcher.
        if (billSearcher.getCostConfirms().isEmpty()) {
            billSearcher.search(e.getDataEntities());
        }
        // 处理成本调整单反审核
        List<ExtendedDataEntity> successDataEntities = unauditCostAudit(e.getValidExtDataEntities());
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(successDataEntities);

        // 反确认当期后，未来期间都需要反确认
        List<ExtendedDataEntity> scEntities = unConfirmNextPeriodBill(successDataEntities);
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(scEntities);
    }

    /**
     * Finds the confirmed (B) bills of the next period for the same cost objects and runs
     * op_unconfirm on them. If that operation reports failure, every cost object whose next-period
     * bill is still B is treated as failed, and the matching current entities are dropped with an
     * error. Example: the entities have cost objects 1 and 2, and after the nested call only the
     * bill for object 2 is still B, so only the entity for object 1 is returned.
     */
    private List<ExtendedDataEntity> unConfirmNextPeriodBill(List<ExtendedDataEntity> successDataEntities) {
        Set<Long> autoNotConfirmIds = getNeedUnConfirmBillIds(successDataEntities);
        Set<Long> failCostobjectIds = null;
        if (autoNotConfirmIds != null && !autoNotConfirmIds.isEmpty()) {
            OperateOption operate = OperateOption.create();
            operate.setVariableValue("periodCheck", "false");
            OperationResult result = OperationServiceHelper.executeOperate("op_unconfirm", "sca_costconfirm",
                autoNotConfirmIds.toArray(), operate);
            if (!result.isSuccess()) {
                logger.info("反确认未来期间的成本确认单存在错误：{}", JSON.toJSONString(result.getAllErrorInfo()));
                // After a failed operation, only the bills that are still B are counted, so cost
                // objects whose next-period bill did get un-confirmed are not blamed.
                QFilter[] filters = new QFilter[] {new QFilter("id", "in", autoNotConfirmIds),
                        new QFilter("bizstatus", "=", "B")};
                try (DataSet costConfirm = QueryServiceHelper.queryDataSet("costconfirm", "sca_costconfirm",
                    "id,costobject", filters, null)) {
                    // 反确认失败的成本核算对象
                    failCostobjectIds = Sets.newHashSetWithExpectedSize(10);
                    for (Row row : costConfirm) {
                        failCostobjectIds.add(row.getLong("costobject"));
                    }
                }
            }

        }

        // Null here means there were no next-period bills or the nested operation succeeded; a
        // copy of the input list is returned unchanged.
        if (failCostobjectIds == null) {
            return new ArrayList<>(successDataEntities);
        }

        List<ExtendedDataEntity> succObj = Lists.newArrayList();
        for (ExtendedDataEntity dataEntity : successDataEntities) {
            Long costobjectId = dataEntity.getDataEntity().getLong("costobject.id");
            if (!failCostobjectIds.contains(costobjectId)) {
                succObj.add(dataEntity);
                continue;
            }
            // Reuses the validator's bill-number format, so messages from the validator and from
            // this plugin match.
            String costConfirmBillNo = CostUnConfirmPeriodValidator.buildBillNoString(dataEntity.getDataEntity());

            OperateErrorInfo errInfo = new OperateErrorInfo();
            errInfo.setPkValue(dataEntity.getDataEntity().getPkValue());
            errInfo.setLevel(ErrorLevel.Error);
            errInfo.setMessage(
                String.format(ResManager.loadKDString("%s反确认失败。成本核算对象有未来期间的成本确认单需要删除，删除失败。",
                    "CostConfirmUnconfirmOpPlugin_12", "macc-sca-form", new Object[0]), costConfirmBillNo));
            this.getOperationResult().addErrorInfo(errInfo);
        }

        return succObj;
    }

    /**
     * 在执行业务操作事务之后触发，可以获取到对应操作过程中的异常信息
     *
     * @param e 事务操作事件参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Uses the searcher populated before the transaction to map each confirmation bill to its
        // finish-difference and adjustment bills.
        FinishDiffBillSearcher billSearcher = getFinishDiffBillSearcher();
        // 删除成本调整单
        DynamicObject[] successObjs = deleteCostAudit(e.getDataEntities());
        // If every adjustment deletion failed, nothing else runs: no status change, no calculation
        // result update, and no helper update.
        if (successObjs.length == 0) {
            return;
        }

        // 计算结果单据ID列表
        List<Object> calcResultIds = new ArrayList<>(successObjs.length);
        Set<Long> costConfirmIds = new HashSet<>(successObjs.length);
        Set<Long> finishDiffIds = new HashSet<>(successObjs.length);
        Set<Long> costObjectIds = new HashSet<>(successObjs.length);
        // Org, account and period are each taken from the first entity where they are non-empty,
        // and later entities are not compared against them. The main/joint product lookup below
        // therefore uses one org, account and period for the whole batch.
        Long orgId = null;
        Long costAccountId = null;
        Long periodId = null;
        // 收集成本确认单相关的ID
        for (DynamicObject dataEntity : successObjs) {
            if (CadEmptyUtils.isEmpty(orgId)) {
                orgId = dataEntity.getLong("org.id");
            }
            if (CadEmptyUtils.isEmpty(costAccountId)) {
                costAccountId = dataEntity.getLong("costaccount.id");
            }
            if (CadEmptyUtils.isEmpty(periodId)) {
                periodId = dataEntity.getLong("period.id");
            }
            Long costConfirmId = (Long)dataEntity.getPkValue();
            costConfirmIds.add(costConfirmId);
            Long calcResultId = dataEntity.getLong("srcbill");
            calcResultIds.add(calcResultId);
            // 获取对应的差异处理表ID
            Set<Long> finishDiffIdSet = billSearcher.getCostConfirm2FinishDiff().get(costConfirmId);
            if (finishDiffIdSet != null) {
                finishDiffIds.addAll(finishDiffIdSet);
            }
            Long costObjectId = dataEntity.getLong("costobject.id");
            costObjectIds.add(costObjectId);
        }
        // 删除成本差异处理结果
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_finishdiffbill"),
            finishDiffIds.toArray());
        // 更新成本确认单的状态为未确认

        updateBizStatus(successObjs);

        // Builds a map from cost object id to its main/joint product calculation info from the
        // current and previous period. The same map drives the joint-product reversal and all
        // three helper status updates.
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo = ScaCalcHelper.getMainJoinSideCalcResultInfo(orgId,
            costAccountId, periodId, PeriodHelper.getPrePeriodId(periodId), costObjectIds);

        // 解除联产品分摊
        unMainJoinShare(calcResultIds, mainJoinSideCalcResultInfo);

        // 更新计算结果的差异标识
        CalcResultHelper.updateDiff(calcResultIds, "2");

        // These two containers are filled by getConfirmBill with cost objects that still have
        // other confirmed bills, and are then passed to the status helpers.
        Set<Long> confirmObject = new HashSet<>(10);
        Map<Long, Set<Long>> confirmObjAcct = new HashMap<>(10);
        getConfirmBill(costConfirmIds, costObjectIds, confirmObject, confirmObjAcct);

        // 更新成本核算对象状态
        getCostObjectHelper().updateStatus(successObjs, mainJoinSideCalcResultInfo, "A",
            confirmObject);
        getObject2AccountHelper().updateStatus(successObjs, mainJoinSideCalcResultInfo, "A",
            confirmObjAcct);
        // 更新变更记录状态
        getChangeRecordHelper().updateStatus(successObjs, mainJoinSideCalcResultInfo, "A");

        // Calculation results are set to A last, after their differences have been rebuilt and
        // saved by unMainJoinShare.
        CalcResultHelper.updateBizStatus(calcResultIds, "A");
        logger.info(String.format("反确认成功 %s 张", successObjs.length));
    }

    /**
     * Returns null for a null or empty list, and otherwise the ids of confirmed (B) bills in the
     * period after the batch's period. Org, account and period are read together from the first
     * entity while orgId is still empty, and cost objects are collected from every entity.
     */
    private Set<Long> getNeedUnConfirmBillIds(List<ExtendedDataEntity> successDataEntities) {
        if (successDataEntities == null || successDataEntities.isEmpty()) {
            return null;
        }

        long orgId = 0;
        long costAccountId = 0;
        long periodId = 0;
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
      
        // 获取所有成本核算对象id
        for (ExtendedDataEntity entity : successDataEntities) {
            if (CadEmptyUtils.isEmpty(orgId)) {
                orgId = entity.getDataEntity().getLong("org.id");
                costAccountId = entity.getDataEntity().getLong("costaccount.id");
                periodId = entity.getDataEntity().getLong("period.id");
            }

            costobjectIds.add(entity.getDataEntity().getLong("costobject.id"));
        }

        // 获取当期下一期间
        long nextPeriodId = PeriodHelper.getNextPeriodId(periodId);
        // 筛选出所有需要同时反确认的成本确认单
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("costobject", "in", costobjectIds), new QFilter("costaccount", "=", costAccountId),
                new QFilter("period", "=", nextPeriodId), new QFilter("bizstatus", "=", "B")};

        // The DataSet is closed in the finally block even if reading a row fails.
        DataSet costConfirm = QueryServiceHelper.queryDataSet("costconfirm", "sca_costconfirm",
            "id,costobject", filters, null);
        Set<Long> costconfirmIds = Sets.newHashSetWithExpectedSize(10);
        try {
            for (Row row : costConfirm) {
                costconfirmIds.add(row.getLong("id"));
            }
        } finally {
            costConfirm.close();
        }
        return costconfirmIds;

    }

    /**
     * 解除联产品分摊，将联产品的完工差异整合回主产品
     *
     * @param calcResultIds 计算结果单据ID列表
     * @param mainJoinSideCalcResultInfo 成本核算对象对应的主联产品信息
     */
    private void unMainJoinShare(List<Object> calcResultIds,
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo) {
        // Loads the calculation results and skips any whose cost object has no joint product info.
        // For the rest, entries with caltype 3 or 4 are grouped by their full dimension key. Each
        // main product (C) row absorbs the diff and diffqty of the matching joint product (A)
        // rows, which are then zeroed. Example: main row diff 100 and qty 2, joint row diff 30 and
        // qty 1, giving main 130 and 3 and joint 0 and 0.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_calcresult");
        DynamicObject[] calcResults = BusinessDataServiceHelper.load(calcResultIds.toArray(new Object[0]), type);
        if (!CadEmptyUtils.isEmpty(calcResults)) {
            for (DynamicObject calcResult : calcResults) {
                // 成本核算对象
                long costObjectId = calcResult.getLong("costobject.id");
                Map<Long, CalcResultObjectInfo> objectInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);

                // Cost objects without main/joint info, or without any joint product, keep their
                // entries unchanged but are still saved at the end.
                if (objectInfoMap == null || !ShareHelper.existsJoinPro(objectInfoMap)) {
                    // 没有联产品，不需要处理联产品分录
                    continue;
                } else {
                    long orgId = calcResult.getLong("org.id");
                    long costAccountId = calcResult.getLong("costaccount.id");
                    long costCenterId = calcResult.getLong("costcenter.id");

                    DynamicObjectCollection entryEntitys = calcResult.getDynamicObjectCollection("entryentity");

                    // 按分录维度分组：计算类型为3、4的行放入groupMap，计算类型为5的汇总行放入sumMap
                    // 完工信息分录
                    Map<MatFinalGroupKey, DynamicObject> sumMap = Maps.newHashMapWithExpectedSize(16);
                    Map<MatFinalGroupKey, DynamicObject> groupMap =
                        Maps.newHashMapWithExpectedSize(entryEntitys.size());
                    for (DynamicObject entryEntity : entryEntitys) {
                        String calType = entryEntity.getString("caltype");

                        // The key covers every dimension, including obj and producttype, so main
                        // and joint rows for the same element never collide.
                        MatFinalGroupKey key =
                            new MatFinalGroupKey(orgId, costAccountId, costCenterId, costObjectId,
                                entryEntity.getLong("obj.id"), entryEntity.getString("producttype"),
                                entryEntity.getLong("resource.id"), entryEntity.getString("costlevel"),
                                entryEntity.getString("calcbasis"), entryEntity.getLong("element.id"),
                                entryEntity.getLong("subelement.id"), entryEntity.getLong("material.id"),
                                entryEntity.getLong("auxpty.id"), entryEntity.getLong("matversion.id"),
                                entryEntity.getString("datatype"), entryEntity.getString("difftype"),
                                entryEntity.getString("keycol"), entryEntity.getLong("keycolid.id"));
                        // Caltype 3 and 4 rows are the per-product detail rows that get moved, and
                        // only they are entered in groupMap.
                        if ("3".equals(calType) || "4".equals(calType)) {
                            groupMap.put(key, entryEntity);
                        }
                        if ("5".equals(calType)) {
                            // 存在同一个key多行的情况，取最后一行
                            sumMap.put(key, entryEntity);
                        }
                    }
                    // The total is kept per calculation result and accumulated across every main
                    // product key of that result.
                    BigDecimal mainTotal = BigDecimal.ZERO;
                    // 主联产品差异处理
                    for (Map.Entry<MatFinalGroupKey, DynamicObject> groupMapEntry : groupMap.entrySet()) {
                        MatFinalGroupKey key = groupMapEntry.getKey();
                        DynamicObject mainRow = groupMapEntry.getValue();
                        String productType = key.getProductType();
                        BigDecimal mainDiffAmt = mainRow.getBigDecimal("diff");
                        BigDecimal mainDiffQty = mainRow.getBigDecimal("diffqty");
                        // Only main product rows are changed here; joint rows are zeroed only as a
                        // side effect of processing a main row.
                        if ("C".equals(productType)) {
                            // 主产品整合联产品完工差异
                            if (ScaCalcHelper.isContainsProductFacted(objectInfoMap, "A")
                                && (BigDecimal.ZERO.compareTo(mainDiffAmt) != 0 || BigDecimal.ZERO.compareTo(mainDiffQty) != 0)) {
                                logger.info("成本核算对象:{}存在联产品完工需要重新整合完工差异");
                                Map<Long, CalcResultObjectInfo> objInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);
                                for (Map.Entry<Long, CalcResultObjectInfo> entry : objInfoMap.entrySet()) {
                                    CalcResultObjectInfo objectInfo = entry.getValue();
                                    // A是联产品
                                    if ("A".equals(objectInfo.getProductType())) {
                                        long joinObj = objectInfo.getCostObjectId();
                                        // The joint row key is the main key with obj replaced by
                                        // the joint cost object id and product type set to A. A
                                        // joint row whose other dimensions differ is therefore not
                                        // matched.
                                        MatFinalGroupKey joinKey =
                                            new MatFinalGroupKey(key.getOrgId(), key.getCostAccountId(), key.getCostCenterid(),
                                                key.getCostObjectId(), joinObj, "A", key.getResourceId(),
                                                key.getCostLevel(), key.getCalcBasis(), key.getElementId(), key.getSubelementId(),
                                                key.getMaterialId(), key.getAuxptyId(), key.getMatVersionId(), key.getDataType(),
                                                key.getDiffType(), key.getKeycol(), key.getKeycolId());
                                        // When no matching joint row exists, the main row keeps
                                        // its value for that joint product and only a log entry is
                                        // written.
                                        if (groupMap.containsKey(joinKey)) {
                                            DynamicObject joinRow = groupMap.get(joinKey);
                                            BigDecimal joinDiffAmt = joinRow.getBigDecimal("diff");
                                            BigDecimal joinDiffQty = joinRow.getBigDecimal("diffqty");
                                            mainDiffAmt = mainDiffAmt.add(joinDiffAmt);
                                            mainDiffQty = mainDiffQty.add(joinDiffQty);
                                            // 把联产品的差异设置为0
                                            joinRow.set("diff", BigDecimal.ZERO);
                                            joinRow.set("diffqty", BigDecimal.ZERO);
                                        } else {
                                            logger.info("主产品key：{}未找到对应的联产品key：{}行", key, joinKey);
                                        }
                                    }
                                }
                            }

                            // Only rows with datatype 2 add to the total written to the summary
                            // rows, but every main row gets its own updated difference below.
                            if ("2".equals(key.getDataType())) {
                                mainTotal = mainTotal.add(mainDiffAmt);
                            }

                            // Written back even when nothing was merged, in which case the values
                            // are unchanged.
                            mainRow.set("diffqty", mainDiffQty);
                            mainRow.set("diff", mainDiffAmt);
                        }
                    }

                    // 设置总差异分配
                    for (Map.Entry<MatFinalGroupKey, DynamicObject> matFinalGroupEntry : sumMap.entrySet()) {
                        MatFinalGroupKey key = matFinalGroupEntry.getKey();
                        DynamicObject value = matFinalGroupEntry.getValue();
                        String productType = key.getProductType();
                        // Every main product summary row receives the same per-result total, and
                        // joint product summary rows are zeroed. Example: a total of 130 puts 130
                        // on each C summary row and 0 on each A summary row.
                        if ("C".equals(productType)) {
                            value.set("diff", mainTotal);
                        } else if ("A".equals(productType)) {
                            // 将联产品行的差异归0
                            value.set("diff", BigDecimal.ZERO);
                        }
                    }
                }
            }
        }
        // Saves all loaded calculation results, including those that were skipped without changes.
        SaveServiceHelper.save(calcResults);
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        logger.info("成本确认单反确认：结束");
    }

    /**
     * 处理成本调整单反审核
     *
     * @param dataEntities 待反确认的成本确认单
     * @return 成本调整单反审核成功的成本确认单
     */
    private List<ExtendedDataEntity> unauditCostAudit(List<ExtendedDataEntity> dataEntities) {
        // Walks confirmation bill to finish-difference bill to adjustment bill and collects every
        // linked adjustment, plus the audited (C) ones as unaudit candidates. If none is audited,
        // the input list is returned as a copy. Otherwise the audited ones are unaudited, all
        // linked adjustments are read again, and each confirmation bill linked to any adjustment
        // not in status A is dropped with one error per such adjustment.
        FinishDiffBillSearcher billSearcher = getFinishDiffBillSearcher();
        // 关联的所有成本调整单
        Set<Long> allCostAdjustIds = new HashSet<>();
        // 需要反审核的成本调整单
        Set<Long> costAdjustIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long costConfirmId = (Long)dataEntity.getDataEntity().getPkValue();
            Set<Long> finishDiffIdSet = billSearcher.getCostConfirm2FinishDiff().get(costConfirmId);
            if (finishDiffIdSet != null) {
                for (Long finishDiffId : finishDiffIdSet) {
                    Set<Long> set = billSearcher.getFinishDiff2CostAdjust().get(finishDiffId);
                    if (set != null) {
                        allCostAdjustIds.addAll(set);
                        // 获取已审核状态的成本调整单
                        for (Long costAdjustId : set) {
                            DynamicObject obj = billSearcher.getCostAdjusts().get(costAdjustId);
                            // Bills missing from the searcher cache, or not in status C, are never
                            // sent to the unaudit operation.
                            if (obj != null && StringUtils.equals("C", obj.getString("billstatus"))) {
                                costAdjustIds.add(costAdjustId);
                            }
                        }
                    }
                }
            }
        }
        if (costAdjustIds.isEmpty()) {
            if (!allCostAdjustIds.isEmpty()) {
                logger.info(
                    String.format("找到了关联的%s张成本调整单，均不是已审核状态，无需反审核。", allCostAdjustIds.size()));
            }
            // 无需反审核
            return new ArrayList<>(dataEntities);
        }
        // 反审核存货核算单据
        OperateOption option = OperateOption.create();
        // These option variables are passed through to the cal_stdcostdiffbill unaudit operation.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit",
            "cal_stdcostdiffbill", costAdjustIds.toArray(), option);
        logger.info(String.format("反审核成本调整单%s张，成功%s张", costAdjustIds.size(), unauditResult.getSuccessPkIds().size()));

        // 反审核失败的
        Map<Long, Set<Long>> failCostConfirmIds = new HashMap<>();
        // Reads back every linked adjustment, not just the ones sent to unaudit. Any linked bill
        // not in status A, whether it failed to unaudit or was never audited, counts as a failure.
        QFilter adjustidQF = new QFilter("id", "in", allCostAdjustIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".unauditCostAudit",
            "cal_stdcostdiffbill", "id,billno,billstatus", new QFilter[] {adjustidQF}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (!StringUtils.equals("A", row.getString("billstatus"))) {
                    Long costAdjustId = row.getLong("id");
                    // One adjustment bill can map back to several confirmation bills, and each of
                    // them is marked failed.
                    Set<Long> srcCostConfirmIds = billSearcher.getCostConfirmIdByCostAdjustId(costAdjustId);
                    for (Long costConfirmId : srcCostConfirmIds) {
                        Set<Long> set = failCostConfirmIds.computeIfAbsent(costConfirmId, s -> new HashSet<>());
                        set.add(costAdjustId);
                    }

                }
            }
        }

        // 判断是否存在反审核失败的成本调整单
        List<ExtendedDataEntity> successList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long costConfirmId = (Long)dataEntity.getDataEntity().getPkValue();
            Set<Long> set = failCostConfirmIds.get(costConfirmId);
            if (set == null) {
                successList.add(dataEntity);
                continue;
            }
            // Each failed adjustment produces its own error. The bill number comes from the
            // searcher cache and falls back to the id when the cache has no entry.
            for (Long costAdjustId : set) {
                // 反审核失败的成本确认单
                String costConfirmBillNo = CostUnConfirmPeriodValidator.buildBillNoString(dataEntity.getDataEntity());
                // 反审核失败的成本调整单
                String costAdjustBillNo = String.valueOf(costAdjustId);
                DynamicObject costAdjustObj = billSearcher.getCostAdjusts().get(costAdjustId);
                if (costAdjustObj != null) {
                    costAdjustBillNo = costAdjustObj.getString("billno");
                }

                OperateErrorInfo errInfo = new OperateErrorInfo();
                errInfo.setPkValue(costConfirmId);
                errInfo.setLevel(ErrorLevel.Error);

                errInfo.setMessage(String.format(ResManager.loadKDString(
                    "%1$s，反确认失败：关联的存货核算成本调整单【%2$s】反审核失败，请手工反审核。", "CostConfirmUnconfirmOpPlugin_10",
                    "macc-sca-form", new Object[0]), costConfirmBillNo, costAdjustBillNo));
                this.getOperationResult().addErrorInfo(errInfo);
            }

        }
        return successList;
    }

    /**
     * 删除成本调整单
     *
     * @param dataEntities 待反确认的成本确认单
     * @return 删除成功的单据集合
     */
    private DynamicObject[] deleteCostAudit(DynamicObject[] dataEntities) {
        // Collects every adjustment bill linked through the searcher's maps and returns the input
        // array unchanged if there is none. Otherwise it deletes them and then queries which ones
        // still exist. Any bill still present counts as a failed deletion, and every confirmation
        // bill linked to it is dropped from the result with an error.
        FinishDiffBillSearcher billSearcher = getFinishDiffBillSearcher();
        Set<Long> costAdjustIds = new HashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            Long costConfirmId = (Long)dataEntity.getPkValue();
            Set<Long> finishDiffIdSet = billSearcher.getCostConfirm2FinishDiff().get(costConfirmId);
            if (finishDiffIdSet != null) {
                for (Long finishDiffId : finishDiffIdSet) {
                    Set<Long> set = billSearcher.getFinishDiff2CostAdjust().get(finishDiffId);
                    if (set != null) {
                        costAdjustIds.addAll(set);
                    }
                }
            }
        }
        if (costAdjustIds.isEmpty()) {
            logger.info("没有找到需要同步删除的成本调整单");
            // 无需删除
            return dataEntities;
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill"),
            costAdjustIds.toArray());

        // 删除的失败的
        Map<Long, Set<Long>> failCostConfirmIds = new HashMap<>();
        int failAdjustCount = 0;
        QFilter adjustidQF = new QFilter("id", "in", costAdjustIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".deleteCostAudit",
            "cal_stdcostdiffbill", "id,billno,billstatus", new QFilter[] {adjustidQF}, null)) {
            // Finding the row at all after the delete call means the deletion failed, whatever its
            // billstatus is.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long costAdjustId = row.getLong("id");
                Set<Long> srcCostConfirmIds = billSearcher.getCostConfirmIdByCostAdjustId(costAdjustId);
                for (Long costConfirmId : srcCostConfirmIds) {
                    Set<Long> set = failCostConfirmIds.computeIfAbsent(costConfirmId, s -> new HashSet<>());
                    set.add(costAdjustId);
                }
                failAdjustCount++;
            }
        }

        // The failure count is the number of adjustment rows still found, not the number of
        // confirmation bills affected.
        logger.info(String.format("删除成本调整单%s张，失败%s张", costAdjustIds.size(), failAdjustCount));
        // 判断是否存在删除失败的成本调整单
        List<DynamicObject> successList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Long costConfirmId = (Long)dataEntity.getPkValue();
            Set<Long> set = failCostConfirmIds.get(costConfirmId);
            if (set == null) {
                successList.add(dataEntity);
                continue;
            }
            for (Long costAdjustId : set) {
                // 反确认失败的成本确认单
                String costConfirmBillNo = CostUnConfirmPeriodValidator.buildBillNoString(dataEntity);
                // 删除失败的成本调整单
                String costAdjustBillNo = String.valueOf(costAdjustId);
                // Same number lookup as in unauditCostAudit, using the cached billno or else the
                // raw id.
                DynamicObject costAdjustObj = billSearcher.getCostAdjusts().get(costAdjustId);
                if (costAdjustObj != null) {
                    costAdjustBillNo = costAdjustObj.getString("billno");
                }

                OperateErrorInfo errInfo = new OperateErrorInfo();
                errInfo.setPkValue(costConfirmId);
                errInfo.setLevel(ErrorLevel.Error);

                errInfo.setMessage(String.format(ResManager.loadKDString(
                    "%1$s，反确认失败：关联的存货核算成本调整单【%2$s】删除失败，请手工删除。", "CostConfirmUnconfirmOpPlugin_11",
                    "macc-sca-form", new Object[0]), costConfirmBillNo, costAdjustBillNo));
                this.getOperationResult().addErrorInfo(errInfo);
            }

        }
        return successList.toArray(new DynamicObject[0]);
    }

    /**
     * 更新成本确认单的单据状态为未确认
     *
     * @param dataEntities 成本确认单
     */
    private void updateBizStatus(DynamicObject[] dataEntities) {
        // Sets bizstatus to A on each bill in memory, then saves them all in one batch.
        for (DynamicObject costConfirm : dataEntities) {
            costConfirm.set("bizstatus", "A");
        }
        SaveServiceHelper.save(dataEntities);
        logger.info(String.format("共更新 %s 张成本确认单的状态为未确认", dataEntities.length));
    }

    /**
     * 查询其他仍为已确认状态的成本确认单，收集其成本核算对象及核算账簿信息
     * 
     * @param costConfirmIds 需要反确认的单据
     *
     * @param costObjectIds 需要反确认的核算对象
     * @param costObjectInfo 仍有已确认单据的核算对象
     * @param objectAccountInfo 核算账簿 -> 仍有已确认单据的核算对象
     */
    private void getConfirmBill(Set<Long> costConfirmIds, Set<Long> costObjectIds, Set<Long> costObjectInfo,
            Map<Long, Set<Long>> objectAccountInfo) {
        // Finds confirmation bills outside the current batch that are still confirmed (B) for the
        // same cost objects, in any period or account. It adds their cost objects to
        // costObjectInfo and groups them by account in objectAccountInfo; both containers are
        // filled in place. Example: object 7 has another confirmed bill under account 3, giving a
        // set of {7} and a map of {3: {7}}.
        QFilter[] filters = new QFilter[] {new QFilter("id", "not in", costConfirmIds),
                new QFilter("costobject", "in", costObjectIds), new QFilter("bizstatus", "=", "B")};
        DynamicObjectCollection costConfirm =
                QueryServiceHelper.query("sca_costconfirm", "costobject.id AS costobject,costaccount.id AS costaccount", filters);

        for (DynamicObject confirm : costConfirm) {
            Long costAccountId = confirm.getLong("costaccount");
            Long costObjectId = confirm.getLong("costobject");
            costObjectInfo.add(costObjectId);
            // Creates the set for a cost account the first time it is seen, so several cost
            // objects can collect under the same account.
            Set<Long> set = objectAccountInfo.computeIfAbsent(costAccountId, s -> new HashSet<>());
            set.add(costObjectId);
        }
    }
}
