// Stand-in for the host platform's raw SQL access: statements run for real on the shared in-memory H2 database (kd.bos.host.SqlTables).
package kd.bos.db;

import java.util.Collections;
import java.util.List;

import kd.bos.host.SqlTables;

public final class DB {
    private DB() {
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        SqlTables.execute(sql, Collections.singletonList(params));
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return SqlTables.execute(sql, params);
    }
}
