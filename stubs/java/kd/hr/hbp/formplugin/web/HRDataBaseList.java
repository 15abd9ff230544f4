/* Stand-in for the HR base platform: the base of HR base data list plug-ins. */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
