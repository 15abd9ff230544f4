/*
 * Reads the setup that dynamic authorization offers for choosing data: the event data sources a
 * message publisher exposes for one source classification, and the output parameters an API source
 * declares, turned into key and name maps for a field picker.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:动态授权数据源服务
 */
public class DynaDataSourceServiceHelper {

    /** The event data sources (hrcs_publisherds) of a publisher of one source classification. */
    public static ArrayList<DynamicObject> getPublishEventDataSource(long publisherId, String sourceClassify) {
        // Both filters apply together, so a source must match the publisher and the
        // classification; the array is copied into a mutable list that callers may change.
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("hrcs_publisherds").loadDynamicObjectArray(new QFilter[]{
                new QFilter("msgpublisher", "=", publisherId), new QFilter("sourceclassify", "=", sourceClassify)})));
    }

    /** The output fields of an API source (hrcs_apisource), key and name, for the field picker. */
    public static ArrayList<Map<String, Object>> getApiOutFieldParam(Object apiSourceId) {
        ArrayList<Map<String, Object>> fields = new ArrayList<>();
        DynamicObject apiSource = new HRBaseServiceHelper("hrcs_apisource").queryOne(apiSourceId);
        // An unknown id gives an empty list, never null.
        if (apiSource == null) {
            return fields;
        }
        for (DynamicObject param : apiSource.getDynamicObjectCollection("outparamentry")) {
            Map<String, Object> field = new HashMap<>(2);
            field.put("key", param.getString("paramkey"));
            field.put("name", param.getString("paramname"));
            fields.add(field);
        }
        return fields;
    }
}
