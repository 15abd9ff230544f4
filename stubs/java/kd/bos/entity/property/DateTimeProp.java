/* Stand-in for the form platform: a date field of an entity. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) {
        super(name, "date", null);
    }
}
