/* Stand-in for the HR base platform: the base of HR base data edit plug-ins. */
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class HRDataBaseEdit extends AbstractBillPlugIn {
}
