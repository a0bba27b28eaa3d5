/*
 * Turns the work-in-process differences in each period calc result into one in-process cost
 * adjustment bill per result, for an organisation, cost account and period. importDataByHand first
 * deletes bills in that scope whose billstatus is not C. It then reads the cost objects of the
 * bills the delete left and excludes those cost objects from the load. For each loaded calc result
 * it copies qualifying rows into a new bill, fills the header, and saves every built bill in one
 * call.
 */
package kd.macc.sca.algox.calc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 在产品成本调整单（sca_inproducecost）：把本期核算结果中留在期末在产品上的差异（差异数据行的期末金额）
 * 结转为在产品成本调整，每个核算结果（成本核算对象）一张单据。
 */
public final class InProduceCostHelper {

    public static final String ENTITY = "sca_inproducecost";
    private static final String[] HEAD_FIELDS = {"org", "costaccount", "period", "currency", "costcenter", "costobject"};
    private static final String[] ENTRY_FIELDS = {"element", "subelement", "material", "difftype"};

    private InProduceCostHelper() {
    }

    /**
     * 手工引入：核算组织、成本账簿、期间的核算结果（给了生产组织时只取这些生产组织的成本核算对象）。
     * 重新引入时先删除该范围内未审核的调整单；已审核的不动，其成本核算对象也不再引入。
     */
    public static void importDataByHand(Long orgId, Long costAccountId, List<Long> manuorgs, Long periodId, String progressId) {
        QFilter scope = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId).and("period", "=", periodId);
        // An empty manuorgs list leaves manuFilter null, and the manuorg condition on the results
        // is then skipped as well.
        QFilter manuFilter = manuorgs.isEmpty() ? null : new QFilter("manuorg", "in", manuorgs);
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{scope, manuFilter, new QFilter("billstatus", "!=", "C")});
        List<Object> audited = new ArrayList<>();
        QueryServiceHelper.query(ENTITY, "costobject", new QFilter[]{scope, manuFilter}).forEach(bill -> audited.add(bill.get("costobject")));
        // A cost object that still has a bill after the delete gets no new one, so importing again
        // does not duplicate it.
        QFilter resultFilter = new QFilter("costobject", "not in", audited);
        if (manuFilter != null) {
            resultFilter.and("costobject.manuorg", "in", manuorgs);
        }
        List<DynamicObject> bills = new ArrayList<>();
        // The entry fields expand to
        // "entryentity.element,entryentity.subelement,entryentity.material,entryentity.difftype"
        // after the datatype and pdendamount columns.
        String select = "billno,costobject.manuorg," + String.join(",", HEAD_FIELDS)
            + ",entryentity.datatype,entryentity.pdendamount,entryentity." + String.join(",entryentity.", ENTRY_FIELDS);
        for (DynamicObject result : BusinessDataServiceHelper.load("sca_calcresult", select, new QFilter[]{scope, resultFilter})) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : result.getDynamicObjectCollection("entryentity")) {
                // Only rows with datatype "2" and a nonzero period-end amount are carried over. A
                // row with pdendamount -12.50 becomes an entry with adjustamt -12.50, and a row
                // with 0 is dropped.
                if ("2".equals(row.getString("datatype")) && row.getBigDecimal("pdendamount").signum() != 0) {
                    DynamicObject entry = entries.addNew();
                    for (String field : ENTRY_FIELDS) {
                        entry.set(field, row.get(field));
                    }
                    entry.set("adjustamt", row.getBigDecimal("pdendamount"));
                }
            }
            // A result with no qualifying rows yields no bill. The header is filled only after
            // this test, so skipped results cost nothing more.
            if (entries.isEmpty()) {
                continue;
            }
            for (String field : HEAD_FIELDS) {
                bill.set(field, result.get(field));
            }
            bill.set("manuorg", result.getDynamicObject("costobject").get("manuorg"));
            // The bill number is derived from the result's number: result "R001" gives "IPC-R001".
            bill.set("billno", "IPC-" + result.getString("billno"));
            bill.set("billstatus", "A");
            // srcbill keeps the calc result's primary key as the link back to the source.
            bill.set("srcbill", result.getPkValue());
            bills.add(bill);
        }
        // All bills are saved together. If every result was skipped, the array is empty.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }
}
