// Stand-in for the host platform's database route: names the database a raw SQL statement runs on (all share one H2 database here).
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
