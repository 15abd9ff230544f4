/* Stand-in for the form platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getDisplayName();

    /** The column that stores the property. */
    String getAlias();

    /** The entity type that holds the property. */
    IDataEntityType getParent();

    Class<?> getPropertyType();
}
