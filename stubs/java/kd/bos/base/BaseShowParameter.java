/* Stand-in for the form platform: what a base data form is opened with. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
