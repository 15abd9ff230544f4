package kd.hr.hrcs.bussiness.servicehelper;

import java.util.List;

/**
 * Description:HR云服务
 */
public class HRCloudServiceHelper {

    /** Ids of the HR clouds, in their order; the HR base platform keeps them. */
    public static List<String> getAllHRCloudId() {
        return kd.hr.hbp.business.servicehelper.HRCloudServiceHelper.getAllHRCloudId();
    }
}
