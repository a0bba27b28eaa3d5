/*
 * Guards unauditing of resource use bills and removes the absorb bills their audit produced. The
 * validator rejects bills whose number contains "pz". It then rejects any remaining bill with an
 * sca_resourceabsorb bill whose vouchernum is not a single space. After the transaction, only the
 * absorb bills whose vouchernum equals a single space are deleted.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ResourceUnAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only id and billno are needed by the validator and the cleanup below.
        fieldKeys.add("id");
        fieldKeys.add("billno");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                Set<Long> ids = new HashSet<>(dataEntities.length);
                Map<Long, ExtendedDataEntity> idResourceUseMap = new HashMap<>(dataEntities.length);

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();

                    String billNo = dynamicObject.getString("billno");
                    // Matching bills get the first message and are left out of the query, so they
                    // never get the second one as well.
                    if (billNo.contains("pz")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前单据对应的费用吸收成本单已生成凭证或为凭证冲销单，反审核失败。",
                                "ResourceUnAuditOpPlugin_0", "macc-sca-form", new Object[0]));
                        continue;
                    }
                    ids.add(dynamicObject.getLong("id"));
                    // The map lets each absorb row found below be traced back to the bill that
                    // must carry the error.
                    idResourceUseMap.put(dynamicObject.getLong("id"), dataEntity);
                }

                // With every bill already rejected, no query is made.
                if (ids.isEmpty()) {
                    return;
                }
                QFilter filter = new QFilter("sourcebill", "in", ids);
                //判断凭证号是否为空
                filter.and("vouchernum", "!=", " ");

                DynamicObjectCollection resourceAbsorbs = QueryServiceHelper.query("sca_resourceabsorb", "sourcebill", new QFilter[]{filter});
                if (resourceAbsorbs == null) {

                    return;
                }
                // The lookup cannot miss, since the filter restricts sourcebill to the mapped ids;
                // a bill with several such absorb bills gets one message for each.
                for (DynamicObject resourceAbsorb : resourceAbsorbs) {
                    long sourceBillId = resourceAbsorb.getLong("sourcebill");
                    ExtendedDataEntity dataEntity = idResourceUseMap.get(sourceBillId);
                    addErrorMessage(dataEntity, ResManager.loadKDString("当前单据对应的费用吸收成本单已生成凭证，反审核失败。",
                            "ResourceUnAuditOpPlugin_1", "macc-sca-form", new Object[0]));
                }
            }
        });
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            ids.add(dynamicObject.getLong("id"));
        }
        if (ids.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("sourcebill", "in", ids);
        //判断凭证号是否为空
        filter.and("vouchernum", "=", " ");
        DeleteServiceHelper.delete("sca_resourceabsorb", new QFilter[]{filter});
    }
}
