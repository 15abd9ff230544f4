/* Stand-in for the form platform: the metadata of an HTML control. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HtmlAp extends ControlAp {
    @Override
    protected String getControlType() {
        return "Html";
    }
}
