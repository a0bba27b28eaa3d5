/*
 * Runs an auto-execution scheme step by step. Each entity and operation pair of the scheme is
 * turned into an executor in list order, and the same scheme object is passed to it.
 */
package kd.macc.sca.business.invocation;

import kd.macc.cad.common.dto.AutoExecSchemeDTO;

/**
 * 自动执行方案调用链：按方案执行信息的顺序，逐个业务类型+操作调用执行器
 */
public class AutoExecInvocationChain {

    private AutoExecSchemeDTO autoExecSchemeDTO;

    public AutoExecInvocationChain(AutoExecSchemeDTO autoExecSchemeDTO) {
        this.autoExecSchemeDTO = autoExecSchemeDTO;
    }

    public void exec() {
        for (String[] entityAndOperKey : autoExecSchemeDTO.getEntityAndOperKeyList()) {
            // Element 0 of each pair is the entity and element 1 is the operation key.
            Executor executor = new InvocationDispatcher(entityAndOperKey[0], entityAndOperKey[1]).getExecutor();
            // 没有对应执行器的业务类型跳过
            if (executor == null) {
                continue;
            }
            // The boolean result is not checked, so a failing step does not stop the later ones.
            executor.execute(autoExecSchemeDTO);
        }
    }
}
