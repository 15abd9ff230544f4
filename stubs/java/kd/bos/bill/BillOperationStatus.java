/* Stand-in for the form platform: the status a bill opens in. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
