// Stand-in for the host platform's string utilities (same as kd.bos.dataentity.utils.StringUtils).
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    protected StringUtils() {
    }
}
