/*
 * Validates requests to unconfirm cost confirmations in three ordered checks: business status,
 * current period, and whether any finish difference bill made from the confirmation already has a
 * voucher. The injected searcher is filled once for the whole batch before the per-bill loop, so
 * setFinishDiffBillSearcher must be called before validate. Each failing check ends that bill's
 * iteration, so a bill gets at most one error message.
 */
package kd.macc.sca.opplugin.calc;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 成本反确认校验：只能反确认已确认的单据；期间须是当前期间（操作参数 periodCheck 为 false 时不校验：同步反确认下一期间时）；
 * 生成的完工结算差异单已生成凭证时不能反确认。校验时查找的差异单与调整单留在查找器中供反确认使用。
 */
public class CostUnConfirmPeriodValidator extends AbstractValidator {
	private FinishDiffBillSearcher finishDiffBillSearcher;

	public void setFinishDiffBillSearcher(FinishDiffBillSearcher finishDiffBillSearcher) {
		this.finishDiffBillSearcher = finishDiffBillSearcher;
	}

	/**
	 * 提示信息中的单据描述
	 */
	public static String buildBillNoString(DynamicObject costConfirm) {
		return String.format(ResManager.loadKDString("成本确认单【%s】", "CostUnConfirmPeriodValidator_0", "macc-sca-opplugin"),
				costConfirm.getString("billno"));
	}

	@Override
	public void validate() {
		// Any option value other than the literal false keeps the period check on, including an
		// absent option, which defaults to true.
		boolean periodCheck = !"false".equals(getOption().getVariableValue("periodCheck", "true"));
		ExtendedDataEntity[] dataEntities = getDataEntities();
		DynamicObject[] costConfirms = new DynamicObject[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			costConfirms[i] = dataEntities[i].getDataEntity();
		}
		// One batched lookup for all bills; the loop below only reads the maps it fills.
		finishDiffBillSearcher.search(costConfirms);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject costConfirm = dataEntity.getDataEntity();
			String billNo = buildBillNoString(costConfirm);
			// Status B is the only one accepted; any other status, including an empty one, gets
			// the not-confirmed message.
			if (!"B".equals(costConfirm.getString("bizstatus"))) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s未确认，不能反确认。",
						"CostUnConfirmPeriodValidator_1", "macc-sca-opplugin"), billNo));
				continue;
			}
			// A null result means the period passed, and skipping the check yields null as well.
			String periodError = periodCheck ? CostConfirmPeriodValidator.checkPeriod(costConfirm) : null;
			if (periodError != null) {
				addErrorMessage(dataEntity, billNo + periodError);
				continue;
			}
			// A confirmation with no generated difference bill passes once its status and period
			// are fine.
			Set<Long> finishDiffIds = finishDiffBillSearcher.getCostConfirm2FinishDiff().get(costConfirm.getPkValue());
			if (finishDiffIds == null) {
				continue;
			}
			for (Long finishDiffId : finishDiffIds) {
				DynamicObject finishDiff = finishDiffBillSearcher.getFinishDiffs().get(finishDiffId);
				if (StringUtils.isNotBlank(finishDiff.getString("vouchernum"))) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：完工结算差异单【%2$s】已生成凭证，不能反确认。",
							"CostUnConfirmPeriodValidator_2", "macc-sca-opplugin"), billNo, finishDiff.getString("billno")));
					// One voucher is enough to reject, and stopping here keeps a single message
					// per bill.
					break;
				}
			}
		}
	}
}
