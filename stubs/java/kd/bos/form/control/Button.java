/* Stand-in for the form platform: a button. */
package kd.bos.form.control;

public class Button extends Control {
}
