/*
 * For each allocation standard in the operation, queries other audited standards that are
 * currently in effect in the same org and cost account and that share a cost centre with it. It
 * adds one error per returned row.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 分摊标准操作校验：同一核算组织+成本账簿下，一个成本中心只能在一个生效的分摊标准中维护。
 * 同编码的单据是本标准的其他版本，不参与校验。
 */
public class ProAllocStdOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // One timestamp for the whole batch, so every bill is checked against the same moment.
        Date now = TimeServiceHelper.now();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Duplicate cost centres in the bill collapse here, so each is searched once.
            Set<Long> costCenterIds = new HashSet<>(16);
            bill.getDynamicObjectCollection("allocentry").forEach(entry -> costCenterIds.add(entry.getLong("costcenter.id")));
            QFilter filter = new QFilter("org", "=", bill.getLong("org.id"));
            filter.and("costaccount", "=", bill.getLong("costaccount.id"));
            // Only other numbers are searched, so versions with the same number never conflict.
            filter.and("billno", "!=", bill.getString("billno"));
            filter.and("billstatus", "=", "C");
            filter.and("effectdate", "<=", now);
            filter.and("expdate", ">", now);
            filter.and("allocentry.costcenter", "in", costCenterIds);
            // Every returned row yields its own message, so several shared cost centres give
            // several errors on the same bill.
            for (DynamicObject other : QueryServiceHelper.query("sca_proallocstd",
                    "billno, allocentry.costcenter.number as costcenter", filter.toArray())) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本中心【%1$s】已在生效的分摊标准【%2$s】中维护。",
                        "ProAllocStdOpValidator_0", "macc-sca-opplugin", new Object[0]), other.getString("costcenter"), other.getString("billno")));
            }
        }
    }
}
