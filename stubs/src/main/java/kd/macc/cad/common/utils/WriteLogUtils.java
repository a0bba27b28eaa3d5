// Stand-in for the sibling costing app's operation log writer: one log entry of the form's user, org, operation and bill.
package kd.macc.cad.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.ILogService;

public final class WriteLogUtils {
    private WriteLogUtils() {
    }

    public static void writeLog(ILogService logService, RequestContext rc, String opName, String opDescription, String formId, IDataModel model) {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("user", rc.getCurrUserId());
        log.put("org", rc.getOrgId());
        log.put("opName", opName);
        log.put("opDescription", opDescription);
        log.put("formId", formId);
        log.put("bizObjId", model.getDataEntity().getPkValue());
        logService.addLog(log);
    }
}
