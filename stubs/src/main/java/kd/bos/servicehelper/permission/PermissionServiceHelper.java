// Stand-in for the host platform's permission service. Permissions are stored data: perm_user records
// {user, org, app, entity, permitem}; a blank app, entity or permitem grants them all.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    private static boolean matches(DynamicObject perm, String field, Object value) {
        Object granted = perm.get(field);
        return granted == null || "".equals(Values.toStr(granted).trim()) || value == null || Values.same(granted, value);
    }

    /** The stored grants of a user that cover an app, entity, permission item and org (null = any). */
    public static List<DynamicObject> grants(long userId, String app, String entity, String permItem, Long orgId) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject perm : Store.get().all("perm_user")) {
            if (perm.getLong("user") == userId && matches(perm, "app", app) && matches(perm, "entity", entity)
                && matches(perm, "permitem", permItem) && (orgId == null || perm.getLong("org") == 0L || perm.getLong("org") == orgId)) {
                out.add(perm);
            }
        }
        return out;
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject perm : grants(userId, null, null, null, null)) {
            if (perm.getLong("org") != 0L && !orgs.contains(perm.getLong("org"))) {
                orgs.add(perm.getLong("org"));
            }
        }
        return new HasPermOrgResult(orgs);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return !grants(userId, appId, entityNum, permItemId, null).isEmpty();
    }
}
