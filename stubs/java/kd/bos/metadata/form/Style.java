/* Stand-in for the form platform: the style of a control. */
package kd.bos.metadata.form;

public class Style {
    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
