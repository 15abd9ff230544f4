/* Stand-in for the HR base platform: the base of HR dynamic form plug-ins. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
