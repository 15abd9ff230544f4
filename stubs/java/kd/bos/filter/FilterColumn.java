/* Stand-in for the form platform: a column of a list's filter panel; its default value filters the list. */
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {
    private final String fieldName;
    private LocaleString caption;
    private Object defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
