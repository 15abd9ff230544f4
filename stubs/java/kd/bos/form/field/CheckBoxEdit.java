/* Stand-in for the form platform: the edit control of a checkbox field. */
package kd.bos.form.field;

public class CheckBoxEdit extends FieldEdit {
}
