/* Stand-in for the form platform: the metadata of a vector icon. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    @Override
    protected String getControlType() {
        return "Vector";
    }
}
