/*
 * List plugin that forwards each toolbar click to the base list plugin; the switch on the item key
 * takes no further action for btn_updtreepath or any other key.
 */
package kd.macc.sca.formplugin.costreduction;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 成本还原结果上级节点路径刷新界面
 */
public class CostRecoveryListPlugin extends AbstractListPlugin {

    private static final String UPD_COSTREC_ENTRY_SQL =
        "update t_sca_costrecovryentry set ftreepath=? where fentryid=?";
    private static final String UPD_HALFHIDE_ENTRY_SQL =
        "update t_sca_halfprdhideentry set ftreepath=? where fentryid=?";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_updtreepath":
                break;
            default:
                break;
        }

    }

}
