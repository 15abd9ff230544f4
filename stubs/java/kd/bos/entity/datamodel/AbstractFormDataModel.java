/* Stand-in for the form platform: the base of form data models, with batch row creation. */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Appends one entry row per row of the setter, with its values; returns the new row indexes. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
