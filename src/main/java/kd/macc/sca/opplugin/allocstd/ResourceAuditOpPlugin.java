/*
 * Audits resource use bills (their fields come from the sca_resourceuse entity) and turns each
 * audited bill's entry rows into sca_resourceabsorb bills. The validator runs first. For each bill
 * whose appnum is "sca" it looks up the cost type of the org and manufacturing org. It then looks
 * for a matching standard price row, and rejects the bill when either lookup fails. After the
 * audit transaction, endOperationTransaction repeats those lookups per bill and cost account. It
 * converts each entry row's actual quantity, prices it with the matching row and its attached
 * elements, and saves every resulting bill in batches of 300.
 */
package kd.macc.sca.opplugin.allocstd;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;

public class ResourceAuditOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Compared with each entry's workhour id and the price row's resourceunit id; per the code's
     * own comments, "10" is hours, "8" is seconds and any other value is taken as minutes.
     */
    private static final String HOUR_UNIT = "10";
    private static final String SECOND_UNIT = "8";
    private static final Log logger = LogFactory.getLog(ResourceAuditOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Every field of sca_resourceuse is loaded, plus the entry fields that the price lookup
        // and the absorb bill build read later.
        fieldKeys.addAll(EntityMetadataCache.getDataEntityType("sca_resourceuse").getFields().keySet());
        fieldKeys.add("entryentity");
        fieldKeys.add("facthour");
        fieldKeys.add("seq");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("opra");
        fieldKeys.add("material");
        fieldKeys.add("auxpty");
        fieldKeys.add("costobject");
        fieldKeys.add("workhour");
        fieldKeys.add("facthour");
        fieldKeys.add("factuse");
        fieldKeys.add("factbatch");
        fieldKeys.add("pricedate");
        //多取记账日期
        fieldKeys.add("bookdate");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // One parameter object serves every bill in the batch; its cost rule plan is
                // overwritten for each bill before that bill's price lookup uses it.
                ResourceAbsorbParam resourceSbsParam = new ResourceAbsorbParam();

                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Resource ids are collected once, so each bill's cost type fetches the prices of the
                // whole batch in one call.
                Set<Long> sourceIds = getResourceIds(dataEntities);


                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entityDataEntity = dataEntity.getDataEntity();
                    // appnum, org and manuorg are each bill's own.
                    String appNum = entityDataEntity.getString("appnum");

                    long org = entityDataEntity.getLong("org.id");
                    long manuOrg = entityDataEntity.getLong("manuorg.id");
                    // Bills from other apps pass this validator with no check.
                    if (!"sca".equals(appNum)) {
                        continue;
                    }
                    //查找核算组织下的成本类型
                    Map<String, List<DynamicObject>> resourceMap = new HashMap<>(16);
                    // Stays 0 when the org has no cost type. The bill then gets the first error
                    // below and the price lookup never runs.
                    long costType = 0L;
                    // A null result means the org pair has no cost type; the else branch below
                    // only runs once a cost type was found.
                    DynamicObject costTypeByOrg = ResourceAbsorbHelper.getCostTypeByOrg(org, manuOrg);
                    if (costTypeByOrg != null) {
                        costType = costTypeByOrg.getLong("costType");
                        resourceMap = ResourceAbsorbHelper.getResourceMap(Sets.newHashSet(costType),
                                sourceIds);
                        resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(Sets.newHashSet(costType)));

                    }
                    // 查找核算组织、成本类型对应的资源耗用标准费用价目表
                    if (costTypeByOrg == null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前单据对应的核算组织未关联成本类型，审核失败。", "ResourceAuditOpPlugin_0",
                                "macc-sca-form", new Object[0]));
                    } else {
                        // Picks the price row for this bill out of resourceMap using the cost type
                        // and the shared parameter; null gives the second error.
                        DynamicObject resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType, entityDataEntity, resourceMap, resourceSbsParam);
                        if (resourceObj == null) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("当前单据对应的资源未维护资源标准费用价目表，审核失败。", "ResourceAuditOpPlugin_1",
                                    "macc-sca-form", new Object[0]));
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs after the audit transaction and creates the sca_resourceabsorb bills. appnum, org and
     * manuorg are again each bill's own.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Ids come from every bill in the batch, non-sca ones too, so one resource-map query per
        // bill covers them all.
        Set<Long> sourceIds = getResourceIds(dataEntities);
        //记账日期小于当前期间最小期间开始时间不生成
        List<DynamicObject> resourceAbsorbList = new ArrayList<>(16);

        // resourceAbsorbList gathers the new bills of every source bill, so nothing is saved until
        // the whole batch has been built.
        for (DynamicObject targetBill : dataEntities) {
            String appNum = targetBill.getString("appnum");

            long org = targetBill.getLong("org.id");
            long manuOrg = targetBill.getLong("manuorg.id");
            if (!"sca".equals(appNum)) {
                continue;
            }
            // 查找核算组织对应的成本类型
            DynamicObject costType = ResourceAbsorbHelper.getCostTypeByOrg(org, manuOrg);
            // A fresh parameter object per bill; buildCostAndPeriod fills the cost accounts, their
            // periods, period start dates, currencies and currency precisions read below.
            ResourceAbsorbParam resourceSbsParam = new ResourceAbsorbParam();
            // 该方法中，已经填充期间、币别等信息
            ResourceAbsorbHelper.buildCostAndPeriod(org,resourceSbsParam);
            Map<String, List<DynamicObject>> resourceMap = ResourceAbsorbHelper.getResourceMap(Sets.newHashSet(costType.getLong("costType")),
                    sourceIds);
            resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(Sets.newHashSet(costType.getLong("costType"))));
            // Each cost account of the org is handled on its own, so a bill can yield one absorb
            // bill per entry row for each cost account that passes the checks.
            for (Long costAccount : resourceSbsParam.getCostAccountSet()) {
                Long period = resourceSbsParam.getCostAccountPeriodMap().get(costAccount);
                Date periodStart = resourceSbsParam.getPeriodTimeMap().get(period);
                Date bookDate = targetBill.getDate("bookdate");
                // A cost account is skipped, with only a log line, when its period has no start
                // date or the bill's book date falls before that start.
                if (periodStart == null || (periodStart != null && bookDate.compareTo(periodStart) < 0)) {
                    logger.info("单据==>{}记账日期在当前期间开始日期之前，不生成费用吸收成本单", targetBill.getString("billno"));
                    continue;
                }

                // The price row is looked up again per cost account, because the parameter's
                // period and account data can steer getResourceByPriceRule.
                DynamicObject resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType.getLong("costType"), targetBill, resourceMap, resourceSbsParam);
                if (resourceObj == null) {
                    logger.info("单据==>{}对应的资源未维护资源标准费用价目表", targetBill.getString("billno"));
                    continue;
                }
                DynamicObjectCollection dynamicObjects = targetBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject resEntry : dynamicObjects) {
                    String calcBasis = resourceObj.getString("calcbasis");
                    String resourceUnit = resourceObj.getString("resourceunit.id");
                    BigDecimal qty = BigDecimal.ZERO;
                    // The price row's qty field holds the unit price used for both the quantity
                    // and the amount below.
                    BigDecimal unitPrice = resourceObj.getBigDecimal("qty");
                    // 001[按工时]、002[按标准耗量]、003[按批量耗量]
                    if ("001".equals(calcBasis)) {
                        String workHour = resEntry.getString("workhour.id");
                        BigDecimal factHour = resEntry.getBigDecimal("facthour");
                        // Example: facthour 1.5 in hours becomes 90 minutes; a price per hour then
                        // divides back to 1.5, a price per second multiplies to 5400.
                        if (factHour.compareTo(BigDecimal.ZERO) != 0) {
                            // 首先保证单位一致
                            // 分钟为基准
                            switch (workHour) {
                                case HOUR_UNIT:
                                    qty = factHour.multiply(new BigDecimal(60));
                                    break;
                                case SECOND_UNIT:
                                    // Seconds to minutes keeps 10 decimals, half up, so 45 seconds
                                    // becomes 0.75.
                                    qty = factHour.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP);
                                    break;
                                default:
                                    qty = factHour;
                            }
                            // 在比较工时和费用标准有三种情况：
                            // 1.费用标准是按小时核算
                            if ("10".equals(resourceUnit)) {
                                qty = qty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                            }
                            // 2.费用标准是按秒核算
                            if ("8".equals(resourceUnit)) {
                                qty = qty.multiply(new BigDecimal(60));
                            }
                            // 3.费用标准是按分钟核算 (既不用乘也不用除)
                        } else {
                            // A zero hour count is kept as zero, and the check after the branches
                            // then skips the row.
                            qty = factHour;
                        }
                    } else if ("002".equals(calcBasis)) {
                        qty = resEntry.getBigDecimal("factuse");
                    } else {
                        qty = resEntry.getBigDecimal("factbatch");
                    }
                    // Zero quantities from any calculation basis, including zero factuse or
                    // factbatch, produce no absorb bill.
                    if (BigDecimal.ZERO.compareTo(qty) == 0) {
                        logger.info("资源耗用量归集单==>{}对应资源的工时为0", targetBill.getString("billno"));
                        continue;
                    }
                    // The cost account's currency decides the price and amount precisions used
                    // when the entry rows are filled.
                    Long currency = resourceSbsParam.getCostActCurrMap().get(costAccount);
                    int seq = resEntry.getInt("seq");
                    // 生成费用吸收成本单
                    DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
                    // Example: row seq 2 of bill ZY001 gives bill number ZY001-2; the same number
                    // repeats for each cost account that builds this row.
                    resourceAbsorb.set("billno", targetBill.getString("billno") + "-" + seq);
                    resourceAbsorb.set("period", period);
                    resourceAbsorb.set("org", resourceSbsParam.getAccountOrg());
                    resourceAbsorb.set("costaccount", costAccount);
                    resourceAbsorb.set("costcenter", targetBill.getLong("costcenter.id"));
                    // 来源单据
                    resourceAbsorb.set("sourcetype", "R");
                    resourceAbsorb.set("resource", targetBill.getLong("resource.id"));
                    resourceAbsorb.set("bizdate", targetBill.get("bizdate"));
                    //记账日期取源单的记账日期

                    resourceAbsorb.set("bookdate", bookDate);
                    resourceAbsorb.set("resourceusebillno", targetBill.get("billno"));
                    resourceAbsorb.set("resourceuserow", seq);
                    resourceAbsorb.set("costobject", resEntry.get("costobject.id"));
                    resourceAbsorb.set("opra", resEntry.get("opra"));
                    resourceAbsorb.set("currency", currency);
                    resourceAbsorb.set("material", resEntry.get("material"));
                    resourceAbsorb.set("auxpty", resEntry.get("auxpty"));
                    resourceAbsorb.set("billstatus", "C");

                    resourceAbsorb.set("sourcebill", targetBill.getLong("id"));
                    resourceAbsorb.set("sourcebillentry", resEntry.getLong("id"));
                    resourceAbsorb.set("calcbasis", calcBasis);
                    // Creator, modifier and auditor are all the current user, and the new bill is
                    // stamped as audited at build time.
                    long currUserId = RequestContext.get().getCurrUserId();
                    Date date = new Date();
                    resourceAbsorb.set("creator", currUserId);
                    resourceAbsorb.set("modifier", currUserId);
                    resourceAbsorb.set("auditor", currUserId);
                    resourceAbsorb.set("createtime", date);
                    resourceAbsorb.set("modifytime", date);
                    resourceAbsorb.set("auditdate", date);

                    DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");
                    // 1.费用吸收额
                    DynamicObject dynamicObjectEntry = entryEntity.addNew();
                    dynamicObjectEntry.set("element", resourceObj.get("element"));
                    dynamicObjectEntry.set("subelement", resourceObj.get("subelement"));
                    dynamicObjectEntry.set("baseunit", resourceObj.get("resourceunit"));
                    dynamicObjectEntry.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
                    dynamicObjectEntry.set("unitprice", unitPrice.setScale(resourceSbsParam.getCurreyMap().get(currency).getInt("priceprecision"), RoundingMode.HALF_UP));
                    // Amount uses the unrounded qty and price, then rounds to the currency's
                    // amount precision; qty 1.5 at price 20 gives 30.
                    dynamicObjectEntry.set("amount", qty.multiply(unitPrice).setScale(resourceSbsParam.getCurreyMap().get(currency).getInt("amtprecision"), RoundingMode.HALF_UP));
                    // 1.1资源所带出的要素
                    DynamicObjectCollection objs = resourceObj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject obj : objs) {
                        DynamicObject subEntry = entryEntity.addNew();
                        subEntry.set("element", obj.get("attaelement"));
                        subEntry.set("subelement", obj.get("attasubelement"));
                        subEntry.set("baseunit", resourceObj.get("resourceunit"));
                        subEntry.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
                        BigDecimal price = obj.getBigDecimal("attaqty");
                        // For the element whose id equals OUTWORK_ID, the attached row prices with
                        // attaamt instead of attaqty.
                        if (resourceObj.getLong("element.id") == ElementConstant.OUTWORK_ID.longValue()) {
                            price = obj.getBigDecimal("attaamt");
                        }
                        subEntry.set("unitprice", price.setScale(resourceSbsParam.getCurreyMap().get(currency).getInt("priceprecision"), RoundingMode.HALF_UP));
                        subEntry.set("amount",
                                qty.multiply(price).setScale(resourceSbsParam.getCurreyMap().get(currency).getInt("amtprecision"), RoundingMode.HALF_UP));
                    }

                    resourceAbsorbList.add(resourceAbsorb);
                }
            }
            

        }

        if (!resourceAbsorbList.isEmpty()) {
            // Guava's partition splits the list into views of at most 300 bills, and each view is
            // saved with one call.
            List<List<DynamicObject>> partition = Lists.partition(resourceAbsorbList,300);
            for (List<DynamicObject> saveObj : partition) {
                SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * Validator overload: unwraps each extended entity; the set removes duplicate resource ids.
     */
    private Set<Long> getResourceIds(ExtendedDataEntity[] dataEntities) {
        Set<Long> sourceIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamic = dataEntity.getDataEntity();
            sourceIds.add(dynamic.getLong("resource.id"));
        }
        return sourceIds;
    }

    /**
     * Overload for the plain objects passed after the transaction, with the same dedup.
     */
    private Set<Long> getResourceIds(DynamicObject[] dataEntities) {
        Set<Long> sourceIds = new HashSet<>(16);
        for (DynamicObject dynamic : dataEntities) {
            sourceIds.add(dynamic.getLong("resource.id"));
        }
        return sourceIds;
    }



}
