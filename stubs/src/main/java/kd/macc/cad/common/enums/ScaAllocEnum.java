// Stand-in for the sibling costing app's allocation enum: the allocation status of fee records (0 not allocated, 1 allocated, 2 confirmed).
package kd.macc.cad.common.enums;

public enum ScaAllocEnum {
    ALLOCSTATUS_ALLOC("1");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
