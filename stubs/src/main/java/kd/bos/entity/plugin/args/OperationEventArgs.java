// Stand-in for the host platform's operation event args (their common part): the records the operation goes through.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public abstract class OperationEventArgs {
    private final DynamicObject[] dataEntities;
    private final List<ExtendedDataEntity> validExtDataEntities;

    protected OperationEventArgs(DynamicObject[] dataEntities, List<ExtendedDataEntity> validExtDataEntities) {
        this.dataEntities = dataEntities;
        this.validExtDataEntities = validExtDataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }
}
