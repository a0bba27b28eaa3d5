/*
 * Both public methods set one header field to one value on a list of calc results by delegating to
 * update. update loads the given IDs as full objects, assigns the field on each one and saves them
 * all in one batch.
 */
package kd.macc.sca.algox.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算结果（sca_calcresult）表头状态的更新
 */
public class CalcResultHelper {

	private CalcResultHelper() {
	}

	/**
	 * 更新成本差异确认标识：1 差异已确认（已结转），2 差异未确认
	 */
	public static void updateDiff(List<Object> calcResultIds, String diffStatus) {
		update(calcResultIds, "diffstatus", diffStatus);
	}

	/**
	 * 更新成本确认状态：A 未确认，B 已确认
	 */
	public static void updateBizStatus(List<Object> calcResultIds, String bizStatus) {
		update(calcResultIds, "bizstatus", bizStatus);
	}

	/**
	 * The objects are loaded in full so that saving them writes the new field value onto the
	 * existing records.
	 */
	private static void update(List<Object> calcResultIds, String field, String value) {
		DynamicObject[] calcResults = BusinessDataServiceHelper.load(calcResultIds.toArray(),
				EntityMetadataCache.getDataEntityType("sca_calcresult"));
		for (DynamicObject calcResult : calcResults) {
			calcResult.set(field, value);
		}
		SaveServiceHelper.save(calcResults);
	}
}
