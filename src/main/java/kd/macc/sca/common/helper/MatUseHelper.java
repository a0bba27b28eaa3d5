/*
 * Gathers static helpers for material-usage collection bills: choosing the entity by app, checking
 * whether collection entries' allocations are all unconfirmed, building a cost-center filter from
 * manual-entry parameters, and testing lot control on a material. Each method runs its own
 * queries, and no state is shared between them.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 材料耗用归集单辅助方法
 */
public final class MatUseHelper {

    private MatUseHelper() {
    }

    /**
     * 应用对应的材料耗用归集单：aca 用 aca_matusecollect，其余用 sca_matusecollect
     */
    public static String getEntity(String appId) {
        return "aca".equals(appId) ? "aca_matusecollect" : "sca_matusecollect";
    }

    /**
     * 归集分录已分配且分配结果都未确认：存在分配记录（sourcebillentry 为归集分录），且分配状态都为 1（已分配未确认）
     */
    public static boolean isAllNotAllocConfirm(Object[] entryIds) {
        // The same entry-id filter is applied to both the sca and the aca allocation entities, so
        // allocations from either app are counted.
        QFilter filter = new QFilter("sourcebillentry", "in", entryIds);
        List<DynamicObject> allocs = new ArrayList<>();
        allocs.addAll(QueryServiceHelper.query("sca_matalloc", "allocstatus", filter.toArray()));
        allocs.addAll(QueryServiceHelper.query("aca_matalloc", "allocstatus", filter.toArray()));
        for (DynamicObject alloc : allocs) {
            // A single allocation in any status other than 1 makes the whole check false straight
            // away.
            if (!"1".equals(alloc.getString("allocstatus"))) {
                return false;
            }
        }
        // An empty result returns false: entries that were never allocated are not treated as
        // allocated but unconfirmed.
        return !allocs.isEmpty();
    }

    /**
     * 核算组织下，成本参数（cad_sysparam）中该归集新增方式为手工录入的成本中心
     */
    public static QFilter getCostCenterQFilter(String acctOrgId, String wayKey, String appId) {
        // acctOrgId must parse as a long; a non-numeric string throws NumberFormatException.
        Long orgId = Long.valueOf(acctOrgId);
        // wayKey names the parameter field that holds the new-entry mode; costcenter != 0 skips
        // parameter rows whose cost center is unset.
        QFilter manual = new QFilter("accountorg", "=", orgId).and("costcenter", "!=", 0L).and("appnum", "=", appId)
            .and(wayKey, "=", "MANUALENTER");
        List<Long> ids = new ArrayList<>();
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "costcenter", manual.toArray())) {
            ids.add(param.getLong("costcenter"));
        }
        // The final filter applies the accounting org again, on top of the cost-center ids
        // collected above.
        return new QFilter("accountorg", "=", orgId).and("id", "in", ids);
    }

    /**
     * 物料是否启用批号管理（物料库存信息 bd_materialinventoryinfo.enablelot）
     */
    public static boolean isEnablelot(DynamicObject material) {
        // Matches inventory-info rows by using the material's primary key as masterid, and
        // requires enablelot to be true.
        return QueryServiceHelper.exists("bd_materialinventoryinfo", new QFilter[]{
            new QFilter("masterid", "=", material.getPkValue()), new QFilter("enablelot", "=", Boolean.TRUE)});
    }
}
