/*
 * Save plugin for the allocation standard bill. It asks the operation to load allocentry with its
 * costcenter and its productsubentry rows with subelement and costdriverdetail, and it registers
 * ProAllocStdSaveOpValidator.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 分摊标准保存操作插件
 */
public class ProAllocStdSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the entry and subentry fields that are loaded together with each bill being
        // saved.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("allocentry");
        fieldKeys.add("allocentry.costcenter");
        fieldKeys.add("allocentry.productsubentry");
        fieldKeys.add("allocentry.productsubentry.costdriverdetail");
        fieldKeys.add("allocentry.productsubentry.subelement");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ProAllocStdSaveOpValidator());
    }
}
