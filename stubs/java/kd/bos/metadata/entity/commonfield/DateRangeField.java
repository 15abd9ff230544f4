/* Stand-in for the form platform: the metadata of a date range field, stored as <key>startdate and <key>enddate. */
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field {
    @Override
    public String getEditType() {
        return "FieldEdit";
    }

    /** None: the range is two date properties. */
    @Override
    public String getFieldType() {
        return null;
    }
}
