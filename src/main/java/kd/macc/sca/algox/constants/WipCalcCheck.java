/*
 * Holds preset IDs for the period-end cost calculation task and its nine legality check items.
 * CheckHelper compares a check item's ID with each of the nine item constants to decide which
 * query to run. An item whose ID matches none of them produces no failing rows and is reported as
 * passed.
 */
package kd.macc.sca.algox.constants;

/**
 * 期末成本计算：任务配置（sca_taskconfig）与合法性检查项（sca_checkitem）的预置ID
 */
public final class WipCalcCheck {

    // 期末成本计算任务
    public static final Long TASKID = 9101L;
    // 计划产量单已审核
    public static final Long PLANNEDOUTPUTBILLAUDIT = 9301L;
    // 完工产量单已审核
    public static final Long FACTNEDOUTPUTBILLAUDIT = 9302L;
    // 材料耗用归集单已审核
    public static final Long MATUSECOLLECTAUDIT = 9303L;
    // 资源耗用单已审核
    public static final Long RESOURCEUSEBILLAUDIT = 9304L;
    // 制造费用归集单已审核
    public static final Long MFGFEEBILLAUDIT = 9305L;
    // 成本中心有材料分配标准
    public static final Long MATALLOCSTD = 9306L;
    // 成本中心有制造费用分配标准
    public static final Long MFGFEEALLOCSTD = 9307L;
    // 成本核算对象有同物料的计划产量
    public static final Long PLANNEDOUTPUTBILLMAT = 9308L;
    // 耗用资源有资源费率
    public static final Long RESOURCEUSEPRICE = 9309L;

    private WipCalcCheck() {
    }
}
