/* Stand-in for the form platform: the base of plug-ins of bill and base data edit forms. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
