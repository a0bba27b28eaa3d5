// Stand-in for the sibling costing app's permission helper: the orgs on which a user holds a stored grant (perm_user) for an entity and permission item.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static List<Long> getUserPermOrgs(Long userId, String entityId, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject perm : PermissionServiceHelper.grants(userId, null, entityId, permItem, null)) {
            if (perm.getLong("org") != 0L && !orgs.contains(perm.getLong("org"))) {
                orgs.add(perm.getLong("org"));
            }
        }
        return orgs;
    }

    public static boolean checkOrgPermission(Long userId, Long orgId, String entityId, String permItem) {
        return !PermissionServiceHelper.grants(userId, null, entityId, permItem, orgId).isEmpty();
    }
}
