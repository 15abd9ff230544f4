/* Stand-in for the form platform: the new data a form creates. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    public BizDataEventArgs(Object source) {
        super(source);
    }
}
