/*
 * Abstract operation plug-in that rejects an operation on a bill that is identical, on the fields
 * its subclass chooses, to the bill currently in effect with the same number and organization.
 * onPreparePropertys loads the subclass field list. The anonymous validator then looks up the
 * effective bill for each data entity, and isDiff compares a header string and a sorted list of
 * entry strings. Subclasses supply every key and field set, and a bill with no effective
 * counterpart passes.
 */
package kd.macc.sca.opplugin.effect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 生效控制单据的通用操作插件：将单据与同编码、同组织下当前生效的单据（已审核，生效日期 <= 当前 < 失效日期）
 * 按表头、分录、子分录的差异字段逐字段比较，没有任何差异的单据不允许操作。
 * 分录与子分录按行内容比较，与行的顺序无关。
 */
public abstract class CommonEfOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields read by getValues need to be among these so that the operation's data entity
        // carries them.
        e.getFieldKeys().addAll(getAddFileKeys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObject effectBill = getEffectBill(bill);
                    // Only an exact match on every compared header, entry and sub-entry field is
                    // rejected.
                    if (effectBill != null && !isDiff(bill, effectBill)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码【%s】的单据与当前生效的单据没有差异，请修改后再操作。",
                                "CommonEfOpPlugin_0", "macc-sca-opplugin", new Object[0]), bill.getString(getBillNoKey())));
                    }
                }
            }
        });
    }

    /** 同编码、同组织下当前生效的单据（不含本单），没有时为 null */
    private DynamicObject getEffectBill(DynamicObject bill) {
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter(getBillNoKey(), "=", bill.getString(getBillNoKey()));
        filter.and(getOrgKey(), "=", bill.getLong(getOrgKey() + ".id"));
        // Excluding the bill itself keeps the effective bill from being compared with itself when
        // it is operated on again.
        filter.and("id", "!=", bill.getLong("id"));
        filter.and("billstatus", "=", "C");
        filter.and("effectdate", "<=", now);
        filter.and("expdate", ">", now);
        // Only the getAddFileKeys fields are loaded; if several bills match, the first one
        // returned is used.
        DynamicObject[] effectBills = BusinessDataServiceHelper.load(getBillEntityId(), String.join(",", getAddFileKeys()), filter.toArray());
        return effectBills.length == 0 ? null : effectBills[0];
    }

    private boolean isDiff(DynamicObject bill, DynamicObject effectBill) {
        return !getValues(bill, getHeaderDiffList()).equals(getValues(effectBill, getHeaderDiffList()))
                || !getEntryValues(bill).equals(getEntryValues(effectBill));
    }

    /** 每个分录行的差异字段值及其子分录行的差异字段值，排序后与行序无关 */
    private List<String> getEntryValues(DynamicObject bill) {
        List<String> entryValues = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection(getEntryEntityKey())) {
            List<String> subEntryValues = new ArrayList<>();
            for (DynamicObject subEntry : entry.getDynamicObjectCollection(getSubEntryEntityKey())) {
                subEntryValues.add(getValues(subEntry, getSubEntryDiffList()));
            }
            Collections.sort(subEntryValues);
            // Each entry string is its own field values followed by its sorted sub-entry strings,
            // so the same sub-rows in another order compare equal.
            entryValues.add(getValues(entry, getEntryDiffList()) + subEntryValues);
        }
        // Sorting drops row order but keeps duplicates, e.g. rows A,B,B differ from A,A,B.
        Collections.sort(entryValues);
        return entryValues;
    }

    /** 按字段名排序的字段值，基础资料取其 ID */
    private String getValues(DynamicObject row, Set<String> keys) {
        StringBuilder values = new StringBuilder();
        // A TreeSet fixes the key order, so the iteration order of the subclass's set cannot
        // change the string.
        for (String key : new TreeSet<>(keys)) {
            Object value = row.get(key);
            if (value instanceof DynamicObject) {
                // Base data is compared by primary key only, so changes inside the referenced
                // record do not count.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof BigDecimal) {
                // Scale is ignored, e.g. 1.50 and 1.5 both become 1.5.
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            // Each value is written as key=value; with a null value printed as null, so an empty
            // field and a filled one differ.
            values.append(key).append('=').append(value).append(';');
        }
        return values.toString();
    }

    /** 参与比较的表头字段 */
    protected abstract Set<String> getHeaderDiffList();

    /** 参与比较的分录字段 */
    protected abstract Set<String> getEntryDiffList();

    /** 参与比较的子分录字段 */
    protected abstract Set<String> getSubEntryDiffList();

    protected abstract String getEntryEntityKey();

    protected abstract String getSubEntryEntityKey();

    protected abstract String getBillNoKey();

    protected abstract String getOrgKey();

    protected abstract String getBillEntityId();

    /** 操作需要加载的字段 */
    protected abstract Set<String> getAddFileKeys();
}
