/* Stand-in for the form platform: hears changes of a form's data. */
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }
}
