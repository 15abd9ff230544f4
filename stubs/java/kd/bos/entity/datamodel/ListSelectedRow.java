/* Stand-in for the form platform: one row picked in a list. */
package kd.bos.entity.datamodel;

import java.io.Serializable;

/**
 * Holds only a primary key, number and name; the platform's class also carries the picked entry
 * row's key.
 */
public class ListSelectedRow implements Serializable {
    private Object primaryKeyValue;
    private String number;
    private String name;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
