/* Stand-in for the form platform: the buttons of a message box. */
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel
}
