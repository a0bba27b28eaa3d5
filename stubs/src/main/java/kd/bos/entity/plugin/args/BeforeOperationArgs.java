// Stand-in for the host platform's before-operation event: the records the operation goes through, which a plug-in may cancel.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationEventArgs {
    private boolean cancel;

    public BeforeOperationArgs(DynamicObject[] dataEntities, List<ExtendedDataEntity> validExtDataEntities) {
        super(dataEntities, validExtDataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
