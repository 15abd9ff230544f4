/* Stand-in for the form platform: the empty value a QFilter compares with ("=" matches null, "" and 0). */
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}
