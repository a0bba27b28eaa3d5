/*
 * Save and submit operation plugin for the manufacturing fee import scheme. It declares the fields
 * it reads and adds a validator that checks fixed-value entry rows and the entered production org.
 * In the transaction step, for bills whose addtype is "execl", it turns the text assgrp of the
 * form "dimNum:v1,v2;dimNum2:v3" into JSON keyed by flexfield, and it sets an account book. That
 * step runs in a set order: it maps leaf accounts to their dimensions, keeps only the dimension
 * values those accounts allow, loads the dimension types, resolves value numbers to ids, and then
 * rewrites each bill.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AccountViewHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaMfgFeeImpSchEnum;

/**
 * 制造费用引入保存操作插件，处理相关维度
 */
public class MfgFeeImpSchSavePlugin extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(MfgFeeImpSchSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the head and entryentity fields that the validator and the dimension handling
        // read, so the operation loads them with each bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("assgrp");  //核算维度
        fieldKeys.add("addtype");
        fieldKeys.add("manuorg");
        fieldKeys.add("entryentity.costcenter");
        fieldKeys.add("entryentity.costcentertype");
        fieldKeys.add("entryentity.expenseitem");
        fieldKeys.add("entryentity.expenseitemtype");
        fieldKeys.add("entryentity.benefcostcentertype");
        fieldKeys.add("entryentity.benefcostcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator checks each bill on its own, and every message it adds is
        // prefixed with tip through the %s placeholder.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                // Any operate key other than "submit" keeps the save-failure prefix.
                String tip = ResManager.loadKDString("保存失败。", "MfgFeeImpSchSavePlugin_0", "macc-sca-form", new Object[0]);
                if ("submit".equals(operateKey)) {
                    tip = ResManager.loadKDString("提交失败。", "MfgFeeImpSchSavePlugin_1", "macc-sca-form", new Object[0]);
                }
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    checkValueType(dataEntity, tip);
                    checkOrgAndManuorg(dataEntity, tip);
                }
            }

            private void checkValueType(ExtendedDataEntity dataEntity, String tip) {
                DynamicObject entity = dataEntity.getDataEntity();
                DynamicObjectCollection entry = entity.getDynamicObjectCollection("entryentity");
                // Every entry row is checked. A fixed value type requires the matching base data to
                // be filled.
                for (DynamicObject row : entry) {
                    // A row whose expenseitemtype is the fixed value must carry an expenseitem.
                    // Each failing row adds its own message, so two bad rows give two identical
                    // messages on the same bill.
                    if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(row.getString("expenseitemtype"))) {
                        if (CadEmptyUtils.isEmpty(row.getDynamicObject("expenseitem"))) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s费用项目取值为固定值时，费用项目为必录项。",
                                    "MfgFeeImpSchSavePlugin_2", "macc-sca-form", new Object[0]), tip));
                        }
                    }

                    // The same rule applies to cost centers: a fixed costcentertype with an empty
                    // costcenter is an error for that row.
                    if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(row.getString("costcentertype"))) {
                        if (CadEmptyUtils.isEmpty(row.getDynamicObject("costcenter"))) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s成本中心取值为固定值时，成本中心为必录项。",
                                    "MfgFeeImpSchSavePlugin_3", "macc-sca-form", new Object[0]), tip));
                        }
                    }
                }
            }

            private void checkOrgAndManuorg(ExtendedDataEntity dataEntity, String tip) {
                long org = dataEntity.getDataEntity().getLong("org.id");
                long manuorg = dataEntity.getDataEntity().getLong("manuorg.id");
                //如果核算组织开启多工厂
                if (!CadEmptyUtils.isEmpty(Long.valueOf(manuorg)) && OrgHelper.isOrgEnableMultiFactory(org)) {
                    // Fetches the production org ids that this accounting org may use for
                    // sca_mfgfeeimpsch. The entered manuorg must be one of them.
                    List<Long> userHasPermManuorgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(org), "sca_mfgfeeimpsch");
                    //录入的生产组织是否在有权限的生产组织内
                    if (!userHasPermManuorgs.contains(manuorg)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s请检查1.录入的生产组织是否有生产职能；2.核算组织与生产组织是否有委托关系；3.是否有录入的生产组织的权限。",
                                "MfgFeeImpSchSavePlugin_4", "macc-sca-form", new Object[0]), tip));
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base step runs first, and then a batch that is null or empty leaves without any
        // queries.
        super.beginOperationTransaction(e);
        logger.info("进入制造费用引入方案导入核算维度处理");
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Only the first bill's addtype is read, so it decides for the whole batch whether
        // dimensions and account books are processed.
        DynamicObject tempBill = dataEntities[0];
        String addtype = tempBill.getString("addtype");
        logger.info("进入制造费用引入方案导入核算维度处理,addtype =>{}", addtype);
        //如果是非引入，不需要处理核算维度
        if (!"execl".equals(addtype)) {
            return;
        }

        // Maps each leaf account number to its dimension numbers, for example
        // {"6001":{"coscenter","expitem"}}.
        Map<String, Set<String>> accountViewMap = getAccountViewMap(dataEntities);
        if (!accountViewMap.isEmpty()) {
            logger.info("会计科目维度:" + SerializationUtils.toJsonString(accountViewMap));
        }

        // When no bill yields an allowed dimension value, every assgrp is blanked, so the loop
        // below skips the dimension parsing for all bills but still sets their account books.
        Map<String, Set<String>> assgrpMap = getAssgrpMap(dataEntities, accountViewMap);
        if (assgrpMap.isEmpty()) {
            for (DynamicObject bill : dataEntities) {
                bill.set("assgrp", "");
            }
        }

        Map<String, DynamicObject> assgrpToEntityMap = getAssgrpToEntityMap(assgrpMap);

        // Resolves each dimension number and value number to a base data id, for example
        // {"coscenter":{"01":"123"}}, with one query per dimension.
        Map<String, Map<String, String>> assgrpToValueNumAndIdMap = getAssgrpToValueNumAndIdMap(assgrpMap, assgrpToEntityMap);

        Map<String, Long> accountBookMap = getAccountBookMap(dataEntities);

        // One builder is reused for every bill's account book key; setAccountBook clears it before
        // each use.
        StringBuilder keySb = new StringBuilder();
        // Each bill gets its account book first, and only then its assgrp is parsed and replaced.
        for (DynamicObject bill : dataEntities) {

            //核算账簿赋值
            this.setAccountBook(bill, accountBookMap, keySb);

            //处理核算维度
            String assgrp = bill.getString("assgrp");
            if (StringUtils.isEmpty(assgrp)) {
                logger.info("MfgFeeImpSchSavePlugin==>核算维度为空");
                continue;
            }
            //单据核算维度，弹性域字段到基础数据ID列表的映射
            Map<String, List<String>> srcAssgrpMap = new HashMap<>(16);
            // For example, "coscenter:01,02;expitem:1" splits into "coscenter:01,02" and
            // "expitem:1", and then each part splits into a number and its values.
            String[] assgrpArr = assgrp.split(";");
            for (String assgrpStr : assgrpArr) {
                String[] assgrpSimple = assgrpStr.split(":");
                // A part without a colon, or with nothing after it, is ignored.
                if (assgrpSimple.length < 2) {
                    continue;
                }
                String assgrpNum = assgrpSimple[0].trim();
                String assgrpValues = assgrpSimple[1].trim();
                Map<String, String> valueMap = assgrpToValueNumAndIdMap.get(assgrpNum);
                // A dimension that no bill's leaf accounts allow has no value map and is dropped.
                // If every part is dropped, the bill's assgrp becomes "{}".
                if (valueMap == null || valueMap.isEmpty()) {
                    logger.info("assgrpToValueNumAndIdMap.get(assgrpNum) is null assgrpNum=>{},assgrpValues=>{}", assgrpNum, assgrpValues);
                    continue;
                }
                List<String> valueIdList = new ArrayList<>(10);
                // An entity always exists here, because getAssgrpToValueNumAndIdMap read the same
                // entry for every key that has a value map.
                DynamicObject asstactType = assgrpToEntityMap.get(assgrpNum);
                String flexfield = asstactType.getString("flexfield");
                // Values are split on commas without trimming each one. A number with no matching
                // id is logged and left out.
                String[] valueNumArr = assgrpValues.split(",");
                for (String valueNum : valueNumArr) {
                    String valueId = valueMap.get(valueNum);
                    if (StringUtils.isEmpty(valueId)) {
                        logger.info("valueMap.get(valueNum) is null valueNum=>{}", valueNum);
                        continue;
                    }
                    valueIdList.add(valueId);
                }
                // The result is keyed by the flexfield, not the dimension number. A dimension
                // whose values all fail still stores an empty list, and a repeated dimension in
                // one string keeps only its last list.
                srcAssgrpMap.put(flexfield, valueIdList);
            }
            String assgrpJson = SerializationUtils.toJsonString(srcAssgrpMap);
            logger.info("assgrpJson ==>{}", assgrpJson);
            // This overwrites the import text with JSON such as {"f1":["123","456"]}.
            bill.set("assgrp", assgrpJson);
        }
    }

    /**
     * Looks up the book first by "org@costaccount", for example "100@200", and then by the cost
     * account id alone. If neither key matches, a book with a null id is set.
     */
    private void setAccountBook(DynamicObject bill, Map<String, Long> accountBookMap, StringBuilder keySb) {
        Long orgId = bill.getLong("org.id");
        Long costAccountId = bill.getLong("costaccount.id");

        // The builder is shared across bills, so it must be cleared before each key is built.
        keySb.setLength(0);
        keySb.append(orgId).append('@').append(costAccountId);
        Long accountBookId = accountBookMap.get(keySb.toString());
        if (CadEmptyUtils.isEmpty(accountBookId)) {
            accountBookId = accountBookMap.get(String.valueOf(costAccountId));
        }
        // A new gl_accountbook object carrying only the id is set on the bill as a reference to
        // that book.
        DynamicObject accountBook = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        accountBook.set("id", accountBookId);
        bill.set("accountbook", accountBook);
    }

    /**
     * Groups each bill's cost account id under the calsystem of that cost account. Bills without a
     * cost account, or whose cost account has no calsystem, add nothing to the filter.
     */
    private Map<String, Long> getAccountBookMap(DynamicObject[] dataEntities) {
        //核算体系与成本科目映射，匹配会计核算体系为成本科目所属核算体系的账簿
        Map<Long, Set<Long>> calSystemAndCostAccountMap = new HashMap<>(16);
        for (DynamicObject bill : dataEntities) {
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            if (costAccount != null) {
                Long calSystemId = costAccount.getLong("calsystem.id");
                if (calSystemId != null) {
                    long costAccountId = bill.getLong("costaccount.id");
                    calSystemAndCostAccountMap.computeIfAbsent(calSystemId, s -> new HashSet<Long>()).add(costAccountId);
                }
            }
        }
        // The org = -1 clause seeds the OR chain. Each calsystem then ORs in "accountingsys = id
        // AND related cost account in its ids", so with no calsystems only the seed clause
        // remains.
        QFilter calSystemAndCostAccountQF = new QFilter("org", "=", -1L);
        for (Map.Entry<Long, Set<Long>> entry : calSystemAndCostAccountMap.entrySet()) {
            Long calSystemId = entry.getKey();
            Set<Long> costAccountIds = entry.getValue();
            calSystemAndCostAccountQF.or(new QFilter("accountingsys", "=", calSystemId).and("b_entry.b_relatebook.fbasedataid", "in", costAccountIds));
        }

        // The filters in the array are combined, so only enabled books that match the OR chain are
        // returned.
        QFilter enableQf = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] qf = new QFilter[]{enableQf, calSystemAndCostAccountQF};
        // The costaccount alias comes from an entry field, so one book can return several rows,
        // one for each related cost account.
        String fields = "id, org, b_entry.b_relatebook.fbasedataid AS costaccount, accounttable";
        DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf);
        StringBuilder keySb = new StringBuilder();
        String split = "@";
        Map<String, Long> accountBookMap = new HashMap<>(16);
        // For each row, two keys point to the same book id. When several books share a key, the
        // one read last wins, which matters most for the key made of the cost account alone.
        accountBooks.forEach(accountBook -> {
            //以“核算组织@成本会计科目”为键，核算账簿ID为值
            keySb.setLength(0);
            keySb.append(accountBook.getLong("org")).append(split).append(accountBook.getLong("costaccount"));
            accountBookMap.put(keySb.toString(), accountBook.getLong("id"));
            //仅以成本会计科目为键，组织匹配不到时使用
            accountBookMap.put(String.valueOf(accountBook.getLong("costaccount")), accountBook.getLong("id"));
        });
        return accountBookMap;
    }

    /**
     * 获取核算维度编码-核算维度基础数据编码-核算维度基础数据ID映射,如
     * {"coscenter":{"01":"123123123","02":"4556456456"}
     * ,"prodept":{"02":"16415415464","103":"113654616"},
     * "expitem":{"1":"11111","2":"22222"}}
     *
     * @param assgrpMap         核算维度编码与基础数据编码的映射，如{"coscenter":["01","02"],"prodept":["02","103"],"expitem":["1","2"]}
     * @param assgrpToEntityMap 核算维度编码到核算维度实体对象的映射
     */
    private Map<String, Map<String, String>> getAssgrpToValueNumAndIdMap(Map<String, Set<String>> assgrpMap, Map<String, DynamicObject> assgrpToEntityMap) {
        // For each dimension, one query runs against the entity named by its valuesource number,
        // matching the collected value numbers.
        Map<String, Map<String, String>> assgrpToValueNumAndIdMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> assgrpEntry : assgrpMap.entrySet()) {
            String assgrpNum = assgrpEntry.getKey();
            Set<String> valueNums = assgrpEntry.getValue();
            DynamicObject asstactType = assgrpToEntityMap.get(assgrpNum);
            String entityNum = asstactType.getString("entityNum");
            QFilter valueNumQf = new QFilter("number", "in", valueNums);
            DynamicObjectCollection values = QueryServiceHelper.query(entityNum, "id, number", new QFilter[]{valueNumQf});
            Map<String, String> valueMap = new HashMap<>(16);
            // Value numbers not found in the entity get no id, and the parsing loop later drops
            // them.
            values.forEach(value -> valueMap.put(value.getString("number"), value.getString("id")));
            assgrpToValueNumAndIdMap.put(assgrpNum, valueMap);
        }
        return assgrpToValueNumAndIdMap;
    }

    /**
     * 获取核算维度编码到核算维度实体对象的映射
     *
     * @param assgrpMap 核算维度编码与基础数据编码的映射，如{"coscenter":["01","02"],"prodept":["02","103"],"expitem":["1","2"]}
     */
    private Map<String, DynamicObject> getAssgrpToEntityMap(Map<String, Set<String>> assgrpMap) {
        // A single query loads every needed dimension type with its flexfield and the number of
        // the entity that holds its values.
        Map<String, DynamicObject> assgrpToEntityMap = new HashMap<>(16);
        Set<String> assgrpNumbers = assgrpMap.keySet();
        QFilter numQf = new QFilter("number", "in", assgrpNumbers);
        DynamicObjectCollection asstactTypes = QueryServiceHelper.query("bd_asstacttype",
                "number, flexfield, valuesource.number AS entityNum", new QFilter[]{numQf});
        asstactTypes.forEach(asstactType -> assgrpToEntityMap.put(asstactType.getString("number"), asstactType));
        return assgrpToEntityMap;
    }

    /**
     * 获取单据核算维度映射，如{"coscenter":["01","02"],"prodept":["02","103"],"expitem":["1","2"]}
     *
     * @param dataEntities   单据DO对象
     * @param accountViewMap 会计科目编码与核算维度的映射
     */
    private Map<String, Set<String>> getAssgrpMap(DynamicObject[] dataEntities, Map<String, Set<String>> accountViewMap) {
        // Unions, across bills, the values each bill lists for the dimensions its own leaf
        // accounts carry. For example, bill A "coscenter:01,02" and bill B "coscenter:02,03", both
        // allowed coscenter, give {"coscenter":{"01","02","03"}}.
        Map<String, Set<String>> assgrpMap = new HashMap<>(16);
        for (DynamicObject bill : dataEntities) {
            String assgrp = bill.getString("assgrp");
            if (StringUtils.isEmpty(assgrp)) {
                continue;
            }
            Set<String> assgrpNumSet = new HashSet<>();
            DynamicObjectCollection accountViews = bill.getDynamicObjectCollection("accountviews");
            Set<Long> accountViewIdSet = new HashSet<>(16);
            for (DynamicObject accountView : accountViews) {
                accountViewIdSet.add(accountView.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Leaf accounts are resolved and queried separately for each bill, so a bill's allowed
            // dimensions come only from its own accounts.
            Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIdSet);
            QFilter accountQf = new QFilter("id", "in", leafAccountViewIds);
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "number", new QFilter[]{accountQf});
            for (DynamicObject account : accounts) {
                Set<String> assgrpNums = accountViewMap.get(account.getString("number"));
                if (assgrpNums != null) {
                    assgrpNumSet.addAll(assgrpNums);
                }
            }

            // A bill whose accounts carry no dimensions adds nothing, even though its assgrp text
            // is not empty.
            if (assgrpNumSet == null || assgrpNumSet.isEmpty()) {
                continue;
            }

            String[] assgrpArr = assgrp.split(";");
            if (assgrpArr == null || assgrpArr.length == 0) {
                continue;
            }
            for (String assgrpStr : assgrpArr) {
                String[] assgrpSimple = assgrpStr.split(":");
                if (assgrpSimple.length < 2) {
                    continue;
                }
                String assgrpNum = assgrpSimple[0].trim();
                String assgrpValues = assgrpSimple[1].trim();
                if (assgrpNumSet.contains(assgrpNum)) {
                    // Collecting into a set removes values repeated within a bill, and the shared
                    // set removes values repeated across bills.
                    Set<String> assgrpValueSet = Arrays.stream(assgrpValues.split(",")).collect(Collectors.toSet());
                    if (!assgrpValueSet.isEmpty()) {
                        assgrpMap.computeIfAbsent(assgrpNum, s -> new HashSet<>()).addAll(assgrpValueSet);
                    }
                }
            }
        }
        return assgrpMap;
    }

    /**
     * 获取单据会计科目（末级科目）编码与核算维度编码的映射
     *
     * @param dataEntities 单据数据对象
     */
    private Map<String, Set<String>> getAccountViewMap(DynamicObject[] dataEntities) {
        // Only bills with a non-empty assgrp contribute account ids. All their leaf accounts are
        // then queried together.
        Set<Long> accountViewIdSet = new HashSet<>(16);
        for (DynamicObject bill : dataEntities) {
            String assgrp = bill.getString("assgrp");
            if (StringUtils.isEmpty(assgrp)) {
                continue;
            }
            DynamicObjectCollection accountViews = bill.getDynamicObjectCollection("accountviews");
            for (DynamicObject accountView : accountViews) {
                accountViewIdSet.add(accountView.getDynamicObject("fbasedataid").getLong("id"));
            }
        }

        Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountViewIdSet);
        QFilter accountQf = new QFilter("id", "in", leafAccountViewIds);
        // The checkitementry field returns one row per account dimension, for example two rows for
        // account "6001" with coscenter and expitem.
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview",
                "number, checkitementry.asstactitem.number AS assgrpNum", new QFilter[]{accountQf});
        Map<String, Set<String>> accountViewMap = new HashMap<>(16);
        accounts.forEach(account -> {
            // Rows for accounts that have no dimension are skipped, so such accounts never appear
            // as keys.
            if (StringUtils.isEmpty(account.getString("assgrpNum"))) {
                return;
            }
            accountViewMap.computeIfAbsent(account.getString("number"), s -> new HashSet<>()).add(account.getString("assgrpNum"));
        });
        return accountViewMap;
    }

}
