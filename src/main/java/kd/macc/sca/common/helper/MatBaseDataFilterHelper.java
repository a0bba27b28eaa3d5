/*
 * Builds one material filter by OR-ing together the platform's base-data control filter for each
 * given organization, so a material usable by any of them matches.
 */
package kd.macc.sca.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料（bd_material）的基础资料控制过滤条件
 */
public class MatBaseDataFilterHelper {

    private MatBaseDataFilterHelper() {
    }

    /**
     * 任一组织可使用的物料
     */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        // Stays null when orgIds is empty, so callers receive null rather than a match-all filter.
        QFilter filter = null;
        for (Long orgId : orgIds) {
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            filter = filter == null ? orgFilter : filter.or(orgFilter);
        }
        return filter;
    }
}
