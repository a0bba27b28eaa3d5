/*
 * Allocation type codes 1 to 3, each with a default Chinese name and a resource key for its
 * localized label.
 */
package kd.macc.sca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 制造费用分配类型（allocmold）
 */
public enum ScaAllocEnum {

    BASIC_PRODUCT_ALLOC("1", "基本生产分配", "ScaAllocEnum_0"),
    ASSIST_PRODUCT_ALLOC("2", "辅助生产分配", "ScaAllocEnum_1"),
    NON_PRODUCT_ALLOC("3", "非生产分配", "ScaAllocEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    ScaAllocEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /** The name of an allocation type by its value, or "" for an unknown value. */
    public static String getName(String value) {
        // The stored code is compared with value on the left, so a null argument returns an empty
        // string rather than throwing. For example, 2 loads the text under key ScaAllocEnum_1 from
        // macc-sca-common.
        for (ScaAllocEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resKey, "macc-sca-common", new Object[0]);
            }
        }
        return "";
    }
}
