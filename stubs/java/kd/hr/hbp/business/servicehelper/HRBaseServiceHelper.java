/* Stand-in for the HR base platform: the data service of one entity, over the stand-in store. */
package kd.hr.hbp.business.servicehelper;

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

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "", filters);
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

    public DynamicObject queryOne(String select, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, select, filters);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, select, filters, orderBy);
    }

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

    public void update(DynamicObject[] objs) {
        SaveServiceHelper.update(objs);
    }

    public void deleteByFilter(QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }

    public void delete(Object pk) {
        Store.get().delete(entityName, pk);
    }
}
