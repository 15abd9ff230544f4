/* Stand-in for the form platform: a property holding a simple value, such as a primary key. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
