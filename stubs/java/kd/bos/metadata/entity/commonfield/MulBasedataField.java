/* Stand-in for the form platform: the metadata of a field that refers to several rows of a base entity. */
package kd.bos.metadata.entity.commonfield;

public class MulBasedataField extends Field {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getEditType() {
        return "BasedataEdit";
    }

    /** None: the form's data model gets the property from the plug-in that adds the field. */
    @Override
    public String getFieldType() {
        return null;
    }
}
