/* Stand-in for the form platform: the metadata of a field of an entity. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public abstract class Field {
    private String key;
    private String id;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The simple class name of the runtime edit control. */
    public abstract String getEditType();

    /** The field type as the stand-in's entity metadata names it (text, checkbox, ...). */
    public abstract String getFieldType();
}
