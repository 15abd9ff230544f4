/* Stand-in for the form platform: a language enabled for multi-language data. */
package kd.bos.inte.api;

public class EnabledLang {
    private final String number;
    private final String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
