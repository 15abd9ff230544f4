/* Stand-in for the form platform: the settings of a form: its caption ("caption" of its metadata, else empty). */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;

    public FormConfig(String caption) {
        this.caption = new LocaleString(caption == null ? "" : caption);
    }

    public LocaleString getCaption() {
        return caption;
    }
}
