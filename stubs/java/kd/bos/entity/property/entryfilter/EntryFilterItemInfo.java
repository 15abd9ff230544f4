/* Stand-in for the form platform: one filter the user set on an entry grid's column. */
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {
    private String propName;
    private String compareType = "=";
    private Object value;

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    /** The comparison, as a QFilter operator. */
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
