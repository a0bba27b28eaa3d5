/*
 * Holds one summarized row of WIP initialization data: identifying ids plus quantity and amount
 * totals, at either cost-object level or sub-material and element level. Rows are built through
 * the nested Builder, which writes the fields directly and hands back the same instance from
 * build. After building, only the year amount fields and the level flag can be changed. clone
 * makes a shallow copy, so a row can be varied without changing the original.
 */
package kd.macc.sca.common.helper;

import java.math.BigDecimal;

/**
 * 在产品初始化（aca_wipcostinit）的一行汇总信息：成本对象级，或成本对象下的子项物料、成本要素级
 */
public class WipCostInitInfo implements Cloneable {

    /**
     * The id fields are primitives and default to 0 when the builder never sets them.
     */
    private long orgId;
    private long costObjId;
    private long costAccountId;
    private long costCenterId;
    private long currencyId;
    /**
     * Sub-material ids and element ids identify the lower-level row; they keep 0 unless the
     * builder sets them.
     */
    private long subMaterialId;
    private long subMatVersionId;
    private long subMatAuxPtyId;
    private long elementId;
    private long subElementId;
    /**
     * BigDecimal fields default to null when the builder does not set them, so callers must check
     * for null before doing arithmetic.
     */
    private BigDecimal initQty;
    private BigDecimal initAmount;
    private BigDecimal subQty;
    private BigDecimal subAmount;
    private BigDecimal amount;
    /**
     * Year quantities have only getters, while year amounts also have setters, so amounts can be
     * revised after build but quantities stay as built.
     */
    private BigDecimal yearInputQty;
    private BigDecimal yearInputAmt;
    private BigDecimal yearFinishQty;
    private BigDecimal yearFinishAmt;
    private BigDecimal matYearInputQty;
    private BigDecimal matYearInputAmt;
    private BigDecimal matYearFinishQty;
    private BigDecimal matYearFinishAmt;
    private String outsourcetype;
    /**
     * Stored as the raw string passed to the builder; nothing in this class parses it.
     */
    private String subitemjson;
    /** 是否成本对象级的汇总信息 */
    private boolean costObjLevel;

    /**
     * Shallow copy via Object.clone: primitives are copied, and BigDecimal and String references
     * are shared, which is harmless because both types are immutable. The class implements
     * Cloneable, so super.clone succeeds.
     */
    @Override
    public WipCostInitInfo clone() throws CloneNotSupportedException {
        return (WipCostInitInfo) super.clone();
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCostObjId() {
        return costObjId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getSubMaterialId() {
        return subMaterialId;
    }

    public long getSubMatVersionId() {
        return subMatVersionId;
    }

    public long getSubMatAuxPtyId() {
        return subMatAuxPtyId;
    }

    public long getElementId() {
        return elementId;
    }

    public long getSubElementId() {
        return subElementId;
    }

    public BigDecimal getInitQty() {
        return initQty;
    }

    public BigDecimal getInitAmount() {
        return initAmount;
    }

    public BigDecimal getSubQty() {
        return subQty;
    }

    public BigDecimal getSubAmount() {
        return subAmount;
    }

    public BigDecimal getYearInputQty() {
        return yearInputQty;
    }

    public BigDecimal getYearInputAmt() {
        return yearInputAmt;
    }

    /**
     * One of the few setters; it replaces the year input amount on a row that has already been
     * built.
     */
    public void setYearInputAmt(BigDecimal yearInputAmt) {
        this.yearInputAmt = yearInputAmt;
    }

    public BigDecimal getYearFinishQty() {
        return yearFinishQty;
    }

    public BigDecimal getYearFinishAmt() {
        return yearFinishAmt;
    }

    public void setYearFinishAmt(BigDecimal yearFinishAmt) {
        this.yearFinishAmt = yearFinishAmt;
    }

    public BigDecimal getMatYearInputQty() {
        return matYearInputQty;
    }

    public BigDecimal getMatYearInputAmt() {
        return matYearInputAmt;
    }

    public void setMatYearInputAmt(BigDecimal matYearInputAmt) {
        this.matYearInputAmt = matYearInputAmt;
    }

    public BigDecimal getMatYearFinishQty() {
        return matYearFinishQty;
    }

    public BigDecimal getMatYearFinishAmt() {
        return matYearFinishAmt;
    }

    public void setMatYearFinishAmt(BigDecimal matYearFinishAmt) {
        this.matYearFinishAmt = matYearFinishAmt;
    }

    public String getOutsourcetype() {
        return outsourcetype;
    }

    public String getSubitemjson() {
        return subitemjson;
    }

    public boolean isCostObjLevel() {
        return costObjLevel;
    }

    /**
     * The only way to set the level flag, because the Builder has no method for it.
     */
    public void setCostObjLevel(boolean costObjLevel) {
        this.costObjLevel = costObjLevel;
    }

    /**
     * Mutates one shared instance, and build returns that same object, so builder calls made after
     * build also change the row already returned.
     */
    public static class Builder {

        /**
         * Created once per Builder, so each new row needs a new Builder.
         */
        private final WipCostInitInfo info = new WipCostInitInfo();

        /**
         * Each builder method writes its field directly and returns this, so calls can be chained.
         */
        public Builder orgId(long orgId) {
            info.orgId = orgId;
            return this;
        }

        public Builder costObjId(long costObjId) {
            info.costObjId = costObjId;
            return this;
        }

        public Builder costAccountId(long costAccountId) {
            info.costAccountId = costAccountId;
            return this;
        }

        public Builder costCenterId(long costCenterId) {
            info.costCenterId = costCenterId;
            return this;
        }

        public Builder currencyId(long currencyId) {
            info.currencyId = currencyId;
            return this;
        }

        public Builder subMaterialId(long subMaterialId) {
            info.subMaterialId = subMaterialId;
            return this;
        }

        public Builder subMatVersionId(long subMatVersionId) {
            info.subMatVersionId = subMatVersionId;
            return this;
        }

        public Builder subMatAuxPtyId(long subMatAuxPtyId) {
            info.subMatAuxPtyId = subMatAuxPtyId;
            return this;
        }

        public Builder elementId(long elementId) {
            info.elementId = elementId;
            return this;
        }

        public Builder subElementId(long subElementId) {
            info.subElementId = subElementId;
            return this;
        }

        /**
         * Null is accepted here; nothing replaces it with zero.
         */
        public Builder initQty(BigDecimal initQty) {
            info.initQty = initQty;
            return this;
        }

        public Builder initAmount(BigDecimal initAmount) {
            info.initAmount = initAmount;
            return this;
        }

        public Builder subQty(BigDecimal subQty) {
            info.subQty = subQty;
            return this;
        }

        public Builder subAmount(BigDecimal subAmount) {
            info.subAmount = subAmount;
            return this;
        }

        public Builder amount(BigDecimal amount) {
            info.amount = amount;
            return this;
        }

        public Builder yearInputQty(BigDecimal yearInputQty) {
            info.yearInputQty = yearInputQty;
            return this;
        }

        public Builder yearInputAmt(BigDecimal yearInputAmt) {
            info.yearInputAmt = yearInputAmt;
            return this;
        }

        public Builder yearFinishQty(BigDecimal yearFinishQty) {
            info.yearFinishQty = yearFinishQty;
            return this;
        }

        public Builder yearFinishAmt(BigDecimal yearFinishAmt) {
            info.yearFinishAmt = yearFinishAmt;
            return this;
        }

        public Builder matYearInputQty(BigDecimal matYearInputQty) {
            info.matYearInputQty = matYearInputQty;
            return this;
        }

        public Builder matYearInputAmt(BigDecimal matYearInputAmt) {
            info.matYearInputAmt = matYearInputAmt;
            return this;
        }

        public Builder matYearFinishQty(BigDecimal matYearFinishQty) {
            info.matYearFinishQty = matYearFinishQty;
            return this;
        }

        public Builder matYearFinishAmt(BigDecimal matYearFinishAmt) {
            info.matYearFinishAmt = matYearFinishAmt;
            return this;
        }

        public Builder outsourcetype(String outsourcetype) {
            info.outsourcetype = outsourcetype;
            return this;
        }

        public Builder subitemjson(String subitemjson) {
            info.subitemjson = subitemjson;
            return this;
        }

        /**
         * Returns the instance without copying or validating it; fields that were never set keep
         * their defaults of 0 or null.
         */
        public WipCostInitInfo build() {
            return info;
        }
    }
}
