/* Stand-in for the form platform: the metadata of a label. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    @Override
    protected String getControlType() {
        return "Label";
    }
}
