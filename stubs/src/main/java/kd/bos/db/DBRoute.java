/*
 * Stand-in for the host platform's DBRoute: the name of a route to a database. Every route goes
 * to the one database of the settings that DB reads.
 */
package kd.bos.db;

public record DBRoute(String name) {

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
