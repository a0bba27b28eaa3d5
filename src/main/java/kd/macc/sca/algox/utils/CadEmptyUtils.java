/*
 * Inherits the shared empty-value checks; the private constructor prevents instances.
 */
package kd.macc.sca.algox.utils;

/**
 * 空值判断：与成本核算公共的空值判断相同（null、空白文本、0 ID、空集合、空数组）
 */
public class CadEmptyUtils extends kd.macc.cad.common.utils.CadEmptyUtils {

    private CadEmptyUtils() {
    }
}
