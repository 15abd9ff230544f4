/* Stand-in for the form platform: the data model of a form. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Declares only part of the platform's data model interface; the platform's own has more members,
 * such as getProperty and setItemValueByNumber.
 */
public interface IDataModel {
    /** The fields the user changed, for a "discard changes?" prompt. */
    String getChangeDesc();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    void beginInit();

    void endInit();

    void createNewData();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    void putContextVariable(String key, Object value);
}
