// Stand-in for the sibling costing app's cost-start helper: the cost accounts an org has started (sca_startstdcost entries).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class StartCostHelper {
    private StartCostHelper() {
    }

    /** The enabled start entries of an org (of the app when one is given), main account first. */
    private static List<DynamicObject> enabledAccounts(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId).and("entryentity.isenabled", "=", Boolean.TRUE);
        if (appNum != null && !appNum.isEmpty()) {
            filter.and("appnum", "=", appNum);
        }
        return QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.name name",
            filter.toArray(), "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.number");
    }

    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appNum) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : enabledAccounts(orgId, appNum)) {
            ids.add(row.getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }

    public static List<ComboItem> getCostAccountItems(Long orgId, String appNum) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : enabledAccounts(orgId, appNum)) {
            ComboItem item = new ComboItem(new LocaleString(row.getString("name")), row.getString("id"));
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /** Filter on the org's cost accounts of the app that are enabled and whose initialisation has ended. */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : getCostAccounts(orgId, Boolean.TRUE, appNum)) {
            ids.add(row.getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }

    public static QFilter getEnableEndInitQfilterByOrg(Long orgId, String appNum) {
        return getEndInitCostAccountIdsFilter(orgId, appNum);
    }

    /** Whether a start entry of the app enables the cost account and has ended its initialisation. */
    public static boolean isInit(Long costAccountId, String appNum) {
        QFilter filter = new QFilter("appnum", "=", appNum).and("entryentity.costaccount", "=", costAccountId)
            .and("entryentity.isenabled", "=", Boolean.TRUE).and("entryentity.isinit", "=", Boolean.TRUE);
        return !QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount", filter.toArray()).isEmpty();
    }

    /** The org's enabled cost accounts of the app (id, number, name); with endInit only those whose initialisation has ended (entry isinit). */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getCostAccounts(Long orgId, Boolean endInit, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId).and("entryentity.isenabled", "=", Boolean.TRUE).and("appnum", "=", appNum);
        if (Boolean.TRUE.equals(endInit)) {
            filter.and("entryentity.isinit", "=", Boolean.TRUE);
        }
        return QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.number number,entryentity.costaccount.name name", filter.toArray());
    }
}
