/* Stand-in for the form platform: a control showing HTML; the content it is given is shown to the user. */
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        log("html " + content);
    }
}
