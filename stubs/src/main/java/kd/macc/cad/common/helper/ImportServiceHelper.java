// Stand-in for the sibling costing app's import helper: the production orgs of an accounting org (bos_org_biz production "10" -> accounting "04") the user has a grant on, and the collection configs of bills.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class ImportServiceHelper {
    private ImportServiceHelper() {
    }

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityId, null, null);
    }

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityId, null, appId);
    }

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String permItem, String appId) {
        QFilter relation = new QFilter("toorg", "=", accOrgId).and("fromviewtype", "=", "10").and("toviewtype", "=", "04");
        long user = RequestContext.get().getCurrUserId();
        List<Long> out = new ArrayList<>();
        for (DynamicObject rel : QueryServiceHelper.query("bos_org_biz", "org", relation.toArray())) {
            long org = rel.getLong("org");
            if (!out.contains(org) && !PermissionServiceHelper.grants(user, appId, entityId, permItem, org).isEmpty()) {
                out.add(org);
            }
        }
        return out;
    }

    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        List<ComboItem> items = new ArrayList<>();
        for (Long org : getUserHasPermProOrgsByAccOrg(accOrgId, entityId, appId)) {
            items.add(new ComboItem(new LocaleString(Store.get().find("bos_org", org).getString("name")), String.valueOf(org)));
        }
        return items;
    }

    /** Opens the collection configs (cad_collconfig) of the selected bills' orgs and apps for the bill entity; a tip when there are none. */
    public static void seachConfig(Object[] pks, String entityId, kd.bos.form.IFormView view) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entityId, "org,appnum", new QFilter("id", "in", pks).toArray())) {
            QFilter filter = new QFilter("org", "=", bill.getLong("org")).and("appnum", "=", bill.getString("appnum")).and("billentity", "=", entityId);
            for (Object id : QueryServiceHelper.queryPrimaryKeys("cad_collconfig", filter.toArray(), null, -1)) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        if (ids.isEmpty()) {
            view.showTipNotification("没有可用的归集配置。");
            return;
        }
        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("cad_collconfig");
        list.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        list.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        view.showForm(list);
    }
}
