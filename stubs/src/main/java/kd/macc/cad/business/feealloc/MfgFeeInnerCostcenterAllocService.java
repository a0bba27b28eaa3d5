// Stand-in for the sibling costing app's fee allocation inside cost centres: its bills (org, costaccount, period, appnum,
// entryentity.allocstatus) are read and deleted on the store; the import itself (a whole feature) records the call and answers what the scenario gives.
package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.ExecuteResult;

public class MfgFeeInnerCostcenterAllocService {
    private static final String ENTITY = "cad_mfgfeeallocco";

    private static QFilter billsOf(MfgFeeAllocImportParam param) {
        return new QFilter("org", "=", param.getOrg()).and("costaccount", "=", param.getCostaccount())
            .and("period", "=", param.getPeriod()).and("appnum", "=", param.getAppnum());
    }

    public boolean isBillHasData(MfgFeeAllocImportParam param, String entity) {
        return QueryServiceHelper.exists(entity, billsOf(param).toArray());
    }

    public void deleteInnerCostcenterBills(MfgFeeAllocImportParam param) {
        DeleteServiceHelper.delete(ENTITY, billsOf(param).toArray());
    }

    public ExecuteResult feeAllocInnerCostcenterImport(MfgFeeAllocImportParam param, Object progress) {
        Object answer = DispatchServiceHelper.invokeBizService("macc", "cad", "MfgFeeInnerCostcenterAllocService",
            "feeAllocInnerCostcenterImport", param, progress);
        return JSON.parseObject(JSON.toJSONString(answer), ExecuteResult.class);
    }

    /** The bills with an entry row of the given allocation status. */
    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam param, String allocStatus) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys(ENTITY, billsOf(param).and("entryentity.allocstatus", "=", allocStatus).toArray(), null, -1)) {
            ids.add((Long) pk);
        }
        return ids;
    }
}
