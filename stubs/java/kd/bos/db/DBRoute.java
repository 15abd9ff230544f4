/* Stand-in for the form platform: a database route; every route of the stand-in leads to the one H2 database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute permission = new DBRoute("permission");
    public static final DBRoute basedata = new DBRoute("basedata");

    public DBRoute(String routeKey) {
    }
}
