/* Stand-in for the form platform: an app's id, number and name. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final String number;
    private final LocaleString name;

    public AppInfo(String id, String number, LocaleString name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }
}
