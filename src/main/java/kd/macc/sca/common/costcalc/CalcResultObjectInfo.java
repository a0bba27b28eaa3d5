/*
 * Immutable value holder: all four fields are final and set only in the constructor, with no
 * setters. ShareHelper reads productType to detect joint products (A). Neither finishQty nor
 * weight is validated, so null is accepted.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;

/**
 * 核算结果中的产品快照：产品（成本核算对象）、产品类型（C 主产品、A 联产品、B 副产品）、本期完工数量及权重。
 */
public class CalcResultObjectInfo {
	private final long costObjectId;
	private final String productType;
	private final BigDecimal finishQty;
	private final BigDecimal weight;

	public CalcResultObjectInfo(long costObjectId, String productType, BigDecimal finishQty, BigDecimal weight) {
		this.costObjectId = costObjectId;
		this.productType = productType;
		this.finishQty = finishQty;
		this.weight = weight;
	}

	public long getCostObjectId() {
		return costObjectId;
	}

	public String getProductType() {
		return productType;
	}

	public BigDecimal getFinishQty() {
		return finishQty;
	}

	public BigDecimal getWeight() {
		return weight;
	}
}
