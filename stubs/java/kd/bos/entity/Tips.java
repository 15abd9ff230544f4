/* Stand-in for the form platform: the tip shown at a field or column. */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {
    private String type;
    private LocaleString content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
