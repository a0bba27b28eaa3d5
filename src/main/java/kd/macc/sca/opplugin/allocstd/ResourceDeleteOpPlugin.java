/*
 * Guards deletion of resource use bills and removes their sca_resourceabsorb bills. The validator
 * gathers the ids of bills whose appnum is "sca". It finds absorb bills that point at them and
 * whose vouchernum is not a single space, and rejects those source bills. After the delete
 * transaction, every absorb bill pointing at any deleted bill is deleted.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ResourceDeleteOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // All fields of sca_resourceuse are loaded so appnum and id can be read in the validator.
        fieldKeys.addAll(EntityMetadataCache.getDataEntityType("sca_resourceuse").getFields().keySet());
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                //判断是否已生成费用吸收成本单
                Set<Long> ids = new HashSet<>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Each bill's own appnum decides whether it is checked.
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String appNum = dynamicObject.getString("appnum");
                    if (!"sca".equals(appNum)) {
                        continue;
                    }
                    ids.add(dynamicObject.getLong("id"));
                }

                QFilter filter = new QFilter("sourcebill", "in", ids);
                //判断凭证号是否为空
                filter.and("vouchernum", "!=", " ");
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_resourceabsorb", "sourcebill", new QFilter[]{filter});
                Set<Long> existVoucherIds = new HashSet<>(10);
                for (DynamicObject obj : dynamicObjects) {
                    existVoucherIds.add(obj.getLong("sourcebill"));
                }

                // Non-sca bills never had their ids collected, so this loop cannot flag them.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject object = dataEntity.getDataEntity();
                    //单据id
                    long id = object.getLong("id");
                    if (existVoucherIds.contains(id)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前单据关联的费用吸收成本单已生成凭证，不允许删除。",
                                "ResourceDeleteOpPlugin_0", "macc-sca-form", new Object[0]));
                    }

                }
            }
        });
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            ids.add(dataEntity.getLong("id"));
        }
        // The ids here cover every deleted bill, non-sca ones included, and the delete ignores
        // vouchernum.
        QFilter filter = new QFilter("sourcebill", "in", ids);
        DeleteServiceHelper.delete("sca_resourceabsorb", new QFilter[]{filter});
    }
}
