/* Stand-in for the form platform: a field of an entity; its caption is the metadata's, else its name. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {
    public FieldProp(String name, String type, String refEntity) {
        super(name, type, refEntity, null);
    }

    @Override
    public LocaleString getDisplayName() {
        Object caption = super.getDisplayName();
        return caption instanceof LocaleString ? (LocaleString) caption : new LocaleString(caption == null ? getName() : caption.toString());
    }
}
