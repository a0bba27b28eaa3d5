// Stand-in for the sibling costing app's BOM/route helper: whether a material uses versions and auxiliary properties.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class BomRouterHelper {
    private BomRouterHelper() {
    }

    public static boolean isEnableMatversion(DynamicObject material) {
        return material.getBoolean("isenablematerialversion");
    }

    public static boolean isEnableAuxprop(DynamicObject material) {
        return material.getBoolean("isuseauxpty");
    }
}
