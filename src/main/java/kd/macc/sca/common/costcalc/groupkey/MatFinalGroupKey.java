/*
 * Immutable composite key over eighteen cost dimensions for grouping calculation result rows.
 * values() lists every field in a fixed order, and equals, hashCode and toString all derive from
 * that array. Two keys are therefore equal exactly when every dimension matches, with strings
 * compared by equals and ids by value.
 */
package kd.macc.sca.common.costcalc.groupkey;

import java.util.Arrays;

/**
 * 核算结果分录的成本维度：组织、账簿、成本中心、核算对象、所属产品（对象）及其产品类型，资源、成本层级、核算基础、
 * 要素、子要素、物料、辅助属性、物料版本、数据类型、差异类型与关键字。
 */
public class MatFinalGroupKey {
	private final long orgId;
	private final long costAccountId;
	private final long costCenterId;
	private final long costObjectId;
	private final long belongCostObjectId;
	private final String productType;
	private final long resourceId;
	private final String costLevel;
	private final String calcBasis;
	private final long elementId;
	private final long subelementId;
	private final long materialId;
	private final long auxptyId;
	private final long matVersionId;
	private final String dataType;
	private final String diffType;
	private final String keycol;
	private final long keycolId;

	public MatFinalGroupKey(long orgId, long costAccountId, long costCenterId, long costObjectId, long belongCostObjectId,
			String productType, long resourceId, String costLevel, String calcBasis, long elementId, long subelementId,
			long materialId, long auxptyId, long matVersionId, String dataType, String diffType, String keycol,
			long keycolId) {
		this.orgId = orgId;
		this.costAccountId = costAccountId;
		this.costCenterId = costCenterId;
		this.costObjectId = costObjectId;
		this.belongCostObjectId = belongCostObjectId;
		this.productType = productType;
		this.resourceId = resourceId;
		this.costLevel = costLevel;
		this.calcBasis = calcBasis;
		this.elementId = elementId;
		this.subelementId = subelementId;
		this.materialId = materialId;
		this.auxptyId = auxptyId;
		this.matVersionId = matVersionId;
		this.dataType = dataType;
		this.diffType = diffType;
		this.keycol = keycol;
		this.keycolId = keycolId;
	}

	/**
	 * Any field missing from this array would be ignored by equals and hashCode, so a new
	 * dimension must be added here too. Long fields are boxed, and the order also fixes the layout
	 * of toString.
	 */
	private Object[] values() {
		return new Object[] { orgId, costAccountId, costCenterId, costObjectId, belongCostObjectId, productType,
				resourceId, costLevel, calcBasis, elementId, subelementId, materialId, auxptyId, matVersionId, dataType,
				diffType, keycol, keycolId };
	}

	@Override
	public boolean equals(Object o) {
		// Arrays.equals compares null strings as equal, so keys with a null productType can still
		// match. Keys that differ only in keycolId, say 5 and 6, are unequal.
		return o instanceof MatFinalGroupKey && Arrays.equals(values(), ((MatFinalGroupKey) o).values());
	}

	@Override
	public int hashCode() {
		// Using the same array keeps hashCode consistent with equals; the array is rebuilt on
		// every call, and the key's hash changes if any dimension changes.
		return Arrays.hashCode(values());
	}

	@Override
	public String toString() {
		// Prints the dimensions in values() order, starting with organization, cost account and
		// cost center.
		return Arrays.toString(values());
	}

	public long getOrgId() {
		return orgId;
	}

	public long getCostAccountId() {
		return costAccountId;
	}

	public long getCostCenterid() {
		return costCenterId;
	}

	public long getCostObjectId() {
		return costObjectId;
	}

	/** 分录所属的产品（核算对象本身或其联副产品） */
	public long getBelongCostObjectId() {
		return belongCostObjectId;
	}

	public String getProductType() {
		return productType;
	}

	public long getResourceId() {
		return resourceId;
	}

	public String getCostLevel() {
		return costLevel;
	}

	public String getCalcBasis() {
		return calcBasis;
	}

	public long getElementId() {
		return elementId;
	}

	public long getSubelementId() {
		return subelementId;
	}

	public long getMaterialId() {
		return materialId;
	}

	public long getAuxptyId() {
		return auxptyId;
	}

	public long getMatVersionId() {
		return matVersionId;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDiffType() {
		return diffType;
	}

	public String getKeycol() {
		return keycol;
	}

	public long getKeycolId() {
		return keycolId;
	}
}
