/* Stand-in for the form platform: a text box. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
