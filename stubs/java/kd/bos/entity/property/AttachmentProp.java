/* Stand-in for the form platform: an attachment field of an entity. */
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
    public AttachmentProp(String name) {
        super(name, "attachment", null);
    }
}
