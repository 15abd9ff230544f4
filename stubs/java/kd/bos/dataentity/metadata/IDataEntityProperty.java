/* Stand-in for the form platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getDisplayName();
}
