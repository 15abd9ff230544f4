/* Stand-in for the form platform: the kind of a confirm box. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail
}
