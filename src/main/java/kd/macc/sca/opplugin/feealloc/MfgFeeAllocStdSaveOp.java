/*
 * Registers the save validator for manufacturing fee allocation standards and adds no other
 * behaviour.
 */
package kd.macc.sca.opplugin.feealloc;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 制造费用分配标准保存、提交、审核操作插件
 */
public class MfgFeeAllocStdSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new MfgFeeAllocStdSaveValidator());
    }
}
