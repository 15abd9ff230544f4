/* Stand-in for the form platform: a menu of an app. */
package kd.bos.entity;

public class AppMenuInfo {
    private final String id;

    public AppMenuInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
