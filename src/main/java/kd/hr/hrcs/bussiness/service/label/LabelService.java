package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:标签服务
 */
public class LabelService {

    /**
     * The ids of the base data rows of an entity whose numbers are given; numbers no row holds are
     * left out.
     */
    public List<Object> getBaseDataIds(String[] numbers, String entityNumber) {
        QFilter filter = new QFilter("number", "in", Arrays.asList(numbers));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).query("id", new QFilter[] { filter })) {
            ids.add(row.getPkValue());
        }
        return ids;
    }
}
