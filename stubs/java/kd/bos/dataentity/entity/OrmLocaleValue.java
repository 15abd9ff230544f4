/* Stand-in for the form platform: the per-language value of a multi-language field as stored. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
