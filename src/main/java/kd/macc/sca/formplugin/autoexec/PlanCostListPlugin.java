/*
 * Rewrites material references in plan cost calculation results once the user confirms after the
 * dataupdate operation. upgradeMaterialIds collects every distinct material id in
 * sca_plancostcalcresult and looks the ids up in bd_materialmftinfo in chunks. It then runs a
 * batch SQL update on route cal that replaces each matching id with its masterid.
 */
package kd.macc.sca.formplugin.autoexec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * 计划成本
 *
 */
public class PlanCostListPlugin extends AbstractListPlugin {


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final String operateKey = e.getOperateKey();
        // 执行
        if ("dataupdate".equals(operateKey) && e.getOperationResult().isSuccess()) {
        	// 确认是否执行,返回结果处理
  	        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmExec", this);
  	        // The confirmation is shown only after dataupdate succeeds; the update itself runs
  	        // from confirmCallBack when Yes is chosen.
  	        String confirmTip = ResManager.loadKDString("当前操作会将表头中的物料生产信息ID升级为物料信息，是否继续？", "PlanCostListPlugin_0", "macc-sca-form", new Object[0]);
  	        getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // 获取确认框按钮
        String callBackId = e.getCallBackId();
        switch (callBackId) {
           case "confirmExec":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    upgradeMaterialIds();
                }
                break;
           default:
              break;
        }
    }
    private void upgradeMaterialIds() {
    	// The empty filter array reads the material column of all rows.
    	DataSet ds = QueryServiceHelper.queryDataSet("PlanCostUpdate", 
				"sca_plancostcalcresult",
				"material",
				new QFilter[]{},
				null);
		
		Set<Long> idSet = new HashSet<>();
		try {
			for(Row row : ds) {
				idSet.add(row.getLong("material"));
			}
		} finally {
			// The data set is closed in finally, so it is released even if reading a row fails.
			ds.close();
		}
		List<Long> idList = new ArrayList<>(idSet);
		// Ids are queried in chunks of 1000; for example, 2500 distinct ids give chunks of 1000,
		// 1000 and 500.
		List<List<Long>> splitIdList = Lists.partition(idList, 1000);
		for(List<Long> list : splitIdList) {
			QFilter[] filter = new QFilter[] {new QFilter("id", "in",list)};
			
			DynamicObjectCollection dynamicObjects = 
			QueryServiceHelper.query("bd_materialmftinfo", "id,masterid", filter);
			// Ids with no manufacturing info record produce no parameters, so their rows keep the
			// old value.
			if(dynamicObjects.isEmpty())
				continue;
			List<Object[]> paramList = new ArrayList<>();
			for(DynamicObject dynamicObject : dynamicObjects) {
				Object[] param = new Object[2];
				// The order matches the SQL placeholders: the new value, masterid, comes first,
				// then the old id used in the where clause.
				param[0] = dynamicObject.getLong("masterid");
				param[1] = dynamicObject.getLong("id");
				paramList.add(param);
			}
			executeBatchSql(paramList);
		}
        // The notice is shown after all chunks have run, including when no row was updated.
        getView().showSuccessNotification(ResManager.loadKDString("升级成功！", "PlanCostListPlugin_1", "macc-sca-form", new Object[0]));
        getView().invokeOperation("refresh");
    }

    private void executeBatchSql(List<Object[]> paramList) {
		DB.executeBatch(new DBRoute("cal"), "update t_sca_plancostcalcresult set fmaterialid = ? where fmaterialid = ?",paramList);
	}
}
