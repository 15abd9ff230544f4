/* Stand-in for the form platform: inline style of a form that opens. */
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private String width;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    private String height;

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
