/* Stand-in for the form platform: a cell of a grid is packed for the client; a listener may change what it shows. */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
