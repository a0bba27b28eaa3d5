/*
 * Static, non-instantiable helper that scans product snapshots for a joint product.
 */
package kd.macc.sca.common.costcalc;

import java.util.Map;

/**
 * 主联产品分摊辅助
 */
public class ShareHelper {

	private ShareHelper() {
	}

	/**
	 * 产品快照中是否有联产品
	 * @param objectInfoMap 产品id -> 产品快照
	 */
	public static boolean existsJoinPro(Map<Long, CalcResultObjectInfo> objectInfoMap) {
		// Returns at the first type A; an empty map or null product types give false.
		for (CalcResultObjectInfo info : objectInfoMap.values()) {
			if ("A".equals(info.getProductType())) {
				return true;
			}
		}
		return false;
	}
}
