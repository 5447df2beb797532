/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.db;

/**
 * The route to a database; one H2 database serves every route.
 */
public class DBRoute {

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
