/* Stand-in for the form platform: a column of an entry grid that holds operation items. */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
