// Stand-in for the host platform's database service helper: ids for a table, from the store's sequence.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }
}
