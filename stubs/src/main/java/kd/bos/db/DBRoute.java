// Stand-in for the host platform: a database route; every route leads to the one H2 database.
package kd.bos.db;

public final class DBRoute {
    public static final DBRoute base = new DBRoute("base");

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getName() {
        return name;
    }
}
