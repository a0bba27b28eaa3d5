/*
 * Narrows the scheme log list before it loads. It always adds the app-id filter for the view. When
 * the show parameter isRealTime is the string "true", it also limits rows to schemes whose entry
 * business type is aca_realtimecalclog.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 自动执行方案日志列表插件
 */
public class SchemeLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing parameter yields null, which skips the real-time restriction.
        String isRealTime = (String) formShowParameter.getCustomParam("isRealTime");
        // 实时方案
        if (!CadEmptyUtils.isEmpty(isRealTime) && "true".equals(isRealTime)) {
            QFilter qFilter = new QFilter("entryentity.businesstype", "=", "aca_realtimecalclog");
            List<Object> realTimeSchemeIds =
                QueryServiceHelper.queryPrimaryKeys("sca_autoexecsheme", qFilter.toArray(), null, -1);
            QFilter schemeQFilter = new QFilter("scheme", "in", realTimeSchemeIds);
            e.getQFilters().add(schemeQFilter);
        }
        // 过滤应用id
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }
}
