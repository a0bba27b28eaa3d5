/*
 * Defines the contract for one automatic-execution step: execute takes a scheme DTO and returns
 * whether it succeeded. The constants are localized messages that implementations write into the
 * scheme execution log.
 */
package kd.macc.sca.business.invocation;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;

public interface Executor {

	String FAIL = ResManager.loadKDString("自动执行方案未设置适用组织，方案执行失败。", "Executor_0", "macc-sca-form", new Object[0]);
    String SUCCESS = ResManager.loadKDString("执行成功。", "Executor_1", "macc-sca-form", new Object[0]);
    /**
     * The three count messages carry a %s placeholder, which callers fill with String.format, for
     * example with an imported, allocated or calculated row count.
     */
    String SUCCESSIMPORTER = ResManager.loadKDString("成功引入%s条数据。", "Executor_2", "macc-sca-form", new Object[0]);
    String SUCCESSALLOC = ResManager.loadKDString("成功分配%s条数据。", "Executor_3", "macc-sca-form", new Object[0]);
    String NO_PERM = ResManager.loadKDString("没有操作权限。", "Executor_4", "macc-sca-form", new Object[0]);
    String SUCCESSCALCCOUNT = ResManager.loadKDString("计算成功%s条数据。", "Executor_5", "macc-sca-form", new Object[0]);

    /**
     * return: success
     */
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO);

}
