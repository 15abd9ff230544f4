/* Stand-in for the form platform: a label control; the text it is given is shown to the user. */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        log("text " + text);
    }
}
