// Stand-in for the sibling costing app's configured-code / track-number helper: what the sales order rows (sm_salorder.billentry: material, configuredcode, tracknumber) and configured codes (bd_configuredcode.material) tie together.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ConfigTrackHelper {
    private ConfigTrackHelper() {
    }

    /** A field of the sales order rows with the given material, configured code and track number (0: any). */
    private static Set<Long> salOrderValues(String field, long material, long configuredCode, long trackNumber) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billentry." + field, "!=", 0L));
        if (material != 0L) {
            filters.add(new QFilter("billentry.material", "=", material));
        }
        if (configuredCode != 0L) {
            filters.add(new QFilter("billentry.configuredcode", "=", configuredCode));
        }
        if (trackNumber != 0L) {
            filters.add(new QFilter("billentry.tracknumber", "=", trackNumber));
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("sm_salorder", "billentry." + field + " value", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("value"));
        }
        return ids;
    }

    public static Set<Long> getMaterialBySalOrder(long configuredCode, long trackNumber) {
        return salOrderValues("material", 0L, configuredCode, trackNumber);
    }

    public static Set<Long> getTrackNumIds(long material, long configuredCode) {
        return salOrderValues("tracknumber", material, configuredCode, 0L);
    }

    public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materials) {
        return QueryServiceHelper.queryPrimaryKeys("bd_configuredcode", new QFilter("material", "in", materials).toArray(), null, -1);
    }

    /** The row's configured code sets its track number when the sales orders give exactly one for it. */
    public static void setTrackValueByConfig(IFormView view, IDataModel model, int row) {
        DynamicObject code = (DynamicObject) model.getValue("configuredcode", row);
        Set<Long> tracks = code == null ? null : salOrderValues("tracknumber", 0L, code.getLong("id"), 0L);
        if (tracks != null && tracks.size() == 1) {
            model.setValue("tracknumber", tracks.iterator().next(), row);
        }
    }

    /** The row's track number sets its configured code when the sales orders give exactly one for it. */
    public static void setConfigValueByTrack(IFormView view, IDataModel model, int row) {
        DynamicObject track = (DynamicObject) model.getValue("tracknumber", row);
        Set<Long> codes = track == null ? null : salOrderValues("configuredcode", 0L, 0L, track.getLong("id"));
        if (codes != null && codes.size() == 1) {
            model.setValue("configuredcode", codes.iterator().next(), row);
        }
    }
}
