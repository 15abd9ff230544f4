/* Stand-in for the form platform: the button the user pressed in a message box. */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No;

    public int getValue() {
        return ordinal();
    }
}
