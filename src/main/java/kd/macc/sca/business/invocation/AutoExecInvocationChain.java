package kd.macc.sca.business.invocation;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogDetail;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import java.util.Map;

/**
 * 自动执行方案调用链：按方案执行信息的顺序，逐个业务类型+操作调用执行器
 */
public class AutoExecInvocationChain {

    private static final Log logger = LogFactory.getLog(AutoExecInvocationChain.class);

    private AutoExecSchemeDTO autoExecSchemeDTO;

    public AutoExecInvocationChain(AutoExecSchemeDTO autoExecSchemeDTO) {
        this.autoExecSchemeDTO = autoExecSchemeDTO;
    }

    public void exec() {
        for (String[] entityAndOperKey : autoExecSchemeDTO.getEntityAndOperKeyList()) {
            Executor executor = new InvocationDispatcher(entityAndOperKey[0], entityAndOperKey[1]).getExecutor();
            // 没有对应执行器的业务类型跳过
            if (executor == null) {
                continue;
            }
            try {
                executor.execute(autoExecSchemeDTO);
            } catch (Exception e) {
                // 某一步异常时记为失败并继续后续步骤，方案日志照常保存
                logger.error("自动执行方案执行异常：" + entityAndOperKey[0] + "," + entityAndOperKey[1], e);
                addFailDetail(entityAndOperKey[0], entityAndOperKey[1], String.valueOf(e.getMessage()));
            }
        }
    }

    private void addFailDetail(String entityName, String operKey, String message) {
        Map<String, LocaleString> names = ScaAutoExecShemeHelper.getBussinessAndOperKeyNameMap();
        SchemeLogDetail detail = new SchemeLogDetail();
        detail.setBusinessname(String.valueOf(names.getOrDefault(entityName, new LocaleString(entityName))));
        detail.setOpername(String.valueOf(names.getOrDefault(operKey, new LocaleString(operKey))));
        detail.setDetail(message);
        autoExecSchemeDTO.getSchemeLog().setExecuteResult(SchemeExecuteResultEnum.FAIL.getValue());
        autoExecSchemeDTO.getSchemeLog().getSchemeLogDetail().add(detail);
    }
}
