/* Stand-in for the form platform: the kinds of message box. */
package kd.bos.form;

public enum MessageTypes {
    Default
}
