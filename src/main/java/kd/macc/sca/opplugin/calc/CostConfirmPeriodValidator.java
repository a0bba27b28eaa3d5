/*
 * Validates each cost confirmation bill in turn. A bill already in status B gets one error and
 * skips the period check. Otherwise checkPeriod compares the bill's period with the cost book's
 * current period, and any message is prefixed with the bill number. checkPeriod is package-visible
 * and returns null on success.
 */
package kd.macc.sca.opplugin.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * 成本确认校验：已确认的不能再确认；期间须是核算账簿的当前期间。
 */
public class CostConfirmPeriodValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject costConfirm = dataEntity.getDataEntity();
			// The bill-number text comes from the unconfirm validator's helper, so both validators
			// format bills the same way.
			String billNo = CostUnConfirmPeriodValidator.buildBillNoString(costConfirm);
			if ("B".equals(costConfirm.getString("bizstatus"))) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s已确认，不能重复确认。",
						"CostConfirmPeriodValidator_0", "macc-sca-opplugin"), billNo));
				continue;
			}
			String periodError = checkPeriod(costConfirm);
			if (periodError != null) {
				addErrorMessage(dataEntity, billNo + periodError);
			}
		}
	}

	/**
	 * 期间校验：只能在核算账簿的当前期间确认、反确认；没有当前期间或单据不是当前期间时返回错误信息，否则返回null
	 */
	static String checkPeriod(DynamicObject costConfirm) {
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costConfirm.getLong("org.id"),
				costConfirm.getLong("costaccount.id"));
		if (currentPeriod == null) {
			// Messages start with a colon because the caller puts the bill number in front of
			// them.
			return ResManager.loadKDString("：核算账簿没有当前期间。", "CostConfirmPeriodValidator_1", "macc-sca-opplugin");
		}
		// Compares period ids as longs, so a bill in any other period, earlier or later, fails.
		if (costConfirm.getLong("period.id") != currentPeriod.getLong("id")) {
			return String.format(ResManager.loadKDString("：不是核算账簿的当前期间%s。", "CostConfirmPeriodValidator_2",
					"macc-sca-opplugin"), currentPeriod.getString("name"));
		}
		return null;
	}
}
