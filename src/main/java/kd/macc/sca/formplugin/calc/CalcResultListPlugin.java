/*
 * Configures the inherited org and cost account list: the constructor calls setOrgNeedPerm(false),
 * and getAppId returns the app number AppIdHelper derives from the current view.
 */
package kd.macc.sca.formplugin.calc;

import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @Description 核算结果报告列表插件
 */
public class CalcResultListPlugin extends BaseOrgAndCostAccountListPlugin {

    public CalcResultListPlugin() {
        super();
        this.setOrgNeedPerm(false);
    }

    @Override
    protected String getAppId() {
        return AppIdHelper.getCurAppNumAndDefaultSca(getView());
    }

}
