// Stand-in for the host platform's save operation: the form operation the host runs for the "save" key.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
