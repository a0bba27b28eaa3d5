// Stand-in for the host platform's operation event: the records the operation goes through.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeginOperationTransactionArgs extends OperationEventArgs {
    public BeginOperationTransactionArgs(DynamicObject[] dataEntities, List<ExtendedDataEntity> validExtDataEntities) {
        super(dataEntities, validExtDataEntities);
    }
}
