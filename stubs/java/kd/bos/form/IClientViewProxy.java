/* Stand-in for the form platform: the client side of a view, as far as the grids' state goes. */
package kd.bos.form;

import java.util.Map;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    AbstractGrid.GridState getEntryState(String key);

    void postBack(String key, Map<String, Object> state);

    /** Sends a property of a client control; the user sees it. */
    void setEntryProperty(String key, String property, Object value);
}
