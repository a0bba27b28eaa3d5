// Stand-in for the sibling costing app's org helper: the accounting orgs (duty "10") a user may use, and whether an org runs several factories (bos_org.enablemulfactory).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class OrgHelper {
    private OrgHelper() {
    }

    /** The accounting orgs, by number, on which the current user has a grant for the entity in the app. */
    public static List<ComboItem> getOrgComboItems(String entityId, String appId) {
        List<ComboItem> items = new ArrayList<>();
        long user = RequestContext.get().getCurrUserId();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", null, "number asc")) {
            if (OrgUnitServiceHelper.checkOrgFunction(org.getLong("id"), "10")
                && !PermissionServiceHelper.grants(user, appId, entityId, null, org.getLong("id")).isEmpty()) {
                items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
            }
        }
        return items;
    }

    public static List<ComboItem> getAccountOrg(String entityId, String appId) {
        return getOrgComboItems(entityId, appId);
    }

    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        List<Long> ids = new ArrayList<>();
        for (ComboItem item : getOrgComboItems(entityId, appId)) {
            ids.add(Long.valueOf(item.getValue()));
        }
        return ids;
    }

    /** The accounting orgs on which the current user has a grant for the entity and permission item in the app. */
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String appId, String permItem) {
        List<Long> ids = new ArrayList<>();
        long user = RequestContext.get().getCurrUserId();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            if (OrgUnitServiceHelper.checkOrgFunction(org.getLong("id"), "10")
                && !PermissionServiceHelper.grants(user, appId, entityId, permItem, org.getLong("id")).isEmpty()) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    public static boolean isOrgEnableMultiFactory(Long orgId) {
        DynamicObject org = orgId == null ? null : Store.get().find("bos_org", orgId);
        return org != null && org.getBoolean("enablemulfactory");
    }

    /** Of the cost centres given, those mapped to a production org: cad_costcentermanuorg records {org, costcenter, manuorg, appnum}. */
    public static java.util.Set<Long> getCenterManuOrgByIds(long orgId, java.util.Set<Long> centerIds, String appNum) {
        java.util.Set<Long> mapped = new java.util.HashSet<>();
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("org", "=", orgId).and("costcenter", "in", centerIds).and("appnum", "=", appNum);
        for (DynamicObject row : QueryServiceHelper.query("cad_costcentermanuorg", "costcenter", filter.toArray())) {
            mapped.add(row.getLong("costcenter"));
        }
        return mapped;
    }

    /** The production orgs (manuorg) that the entity's records of an accounting org of the app use. */
    public static List<Long> getProOrgsByOrgEntity(Long orgId, String entityId, String appNum) {
        List<Long> ids = new ArrayList<>();
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("org", "=", orgId).and("appnum", "=", appNum);
        for (DynamicObject row : QueryServiceHelper.query(entityId, "manuorg", filter.toArray())) {
            if (row.getLong("manuorg") != 0L && !ids.contains(row.getLong("manuorg"))) {
                ids.add(row.getLong("manuorg"));
            }
        }
        return ids;
    }

    /** The enabled cost centres (bos_costcenter) of an accounting org. */
    public static List<Long> getCostCentersByOrg(Long orgId) {
        List<Long> ids = new ArrayList<>();
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("accountorg", "=", orgId).and("enable", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
