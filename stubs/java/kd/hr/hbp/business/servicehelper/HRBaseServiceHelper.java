/* Stand-in for the HR base platform: the data service of one entity, over the stand-in store. */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** An empty row of one of the entity's entries. */
    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName).getProperty(entryName).getEntryType());
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "", filters);
    }

    /** The stored rows with these ids. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pks)});
    }

    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, select, filters);
    }

    public DynamicObject queryOne(String select, QFilter filter) {
        return queryOne(select, new QFilter[]{filter});
    }

    /**
     * The select is not used here, and the whole row is loaded by its key.
     */
    public DynamicObject queryOne(String select, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, select, filters);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, select, filters, orderBy);
    }

    /**
     * Unlike the query forms, the Original forms return flat rows keyed by the select (aliases
     * included), not loaded entity objects.
     */
    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return queryOriginalCollection(select, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, select, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, select, filters, orderBy);
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, select, filters);
    }

    public DynamicObject queryOriginalOne(String select, QFilter filter) {
        return queryOriginalOne(select, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String select, Object pk) {
        return queryOriginalOne(select, new QFilter("id", "=", pk));
    }

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(Object pk) {
        return Store.get().exists(entityName, pk);
    }

    public Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public Object save(DynamicObject obj) {
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    public Object saveOne(DynamicObject obj) {
        return save(obj);
    }

    public void updateOne(DynamicObject obj) {
        update(new DynamicObject[]{obj});
    }

    public void update(DynamicObject[] objs) {
        SaveServiceHelper.update(objs);
    }

    public void deleteByFilter(QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }

    public void delete(Object pk) {
        Store.get().delete(entityName, pk);
    }

    /** The entity's rows as a data set whose columns are the selected fields (or their aliases). */
    public DataSet queryDataSet(String algoKey, String select, QFilter[] filters) {
        // Each column is the last word of its item, lowercased, so "name as title" gives title.
        // algoKey is not used.
        List<String> columns = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            columns.add(words[words.length - 1].toLowerCase());
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, select, filters)) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(columns.get(i));
            }
            rows.add(values);
        }
        return new DataSet(columns, rows);
    }
}
