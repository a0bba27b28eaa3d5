/*
 * Checks allocation standards before saving and reports every problem rather than stopping at the
 * first. An empty allocation entry ends the check for that bill. Otherwise each row's cost centre
 * and its product sub-entry rows are checked, with 1-based row numbers in the messages.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 分摊标准保存校验：分摊分录必录；每行成本中心必录且不可重复；
 * 每行的产品子分录中成本子要素、分摊标准明细必录，成本子要素不可重复。
 */
public class ProAllocStdSaveOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObjectCollection allocEntry = dataEntity.getDataEntity().getDynamicObjectCollection("allocentry");
            if (allocEntry.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。请维护分摊标准分录。", "ProAllocStdSaveOpValidator_0", "macc-sca-opplugin", new Object[0]));
                // No other check can run without rows.
                continue;
            }
            Set<Long> costCenterIds = new HashSet<>(16);
            int rowIndex = 1;
            for (DynamicObject entry : allocEntry) {
                long costCenterId = entry.getLong("costcenter.id");
                // Id 0 is treated as not filled in.
                if (costCenterId == 0L) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败。请维护第%s行成本中心。",
                            "ProAllocStdSaveOpValidator_1", "macc-sca-opplugin", new Object[0]), rowIndex));
                } else if (!costCenterIds.add(costCenterId)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败。第%s行成本中心重复。",
                            "ProAllocStdSaveOpValidator_2", "macc-sca-opplugin", new Object[0]), rowIndex));
                }
                // Sub-rows are checked even when the cost centre failed, so one save lists all
                // errors.
                checkProductSubEntry(dataEntity, entry, rowIndex);
                rowIndex++;
            }
        }
    }

    private void checkProductSubEntry(ExtendedDataEntity dataEntity, DynamicObject entry, int rowIndex) {
        Set<Long> subElementIds = new HashSet<>(16);
        // Numbering restarts for each allocation row, e.g. the second sub-row of row 2 is reported
        // as row 2, detail row 2.
        int subRowIndex = 1;
        for (DynamicObject subEntry : entry.getDynamicObjectCollection("productsubentry")) {
            long subElementId = subEntry.getLong("subelement.id");
            // Either missing field gives the same message. A row with a missing sub-element is not
            // added to the set, so it cannot trigger a duplicate message later.
            if (subElementId == 0L || subEntry.getLong("costdriverdetail.id") == 0L) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败。请维护第%1$s行分摊明细第%2$s行成本子要素/分摊标准。",
                        "ProAllocStdSaveOpValidator_3", "macc-sca-opplugin", new Object[0]), rowIndex, subRowIndex));
            } else if (!subElementIds.add(subElementId)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败。第%1$s行分摊明细第%2$s行成本子要素重复。",
                        "ProAllocStdSaveOpValidator_4", "macc-sca-opplugin", new Object[0]), rowIndex, subRowIndex));
            }
            subRowIndex++;
        }
    }
}
