package kd.hr.hrcs.bussiness.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:权限档案服务
 */
public class PermFilesServiceHelper {

    /** The user of a permission file; 0 when there is no such file. */
    public static Long getUserIdByPermFile(long permFileId) {
        DynamicObject permFile = new HRBaseServiceHelper("hrcs_userpermfile").queryOne(permFileId);
        return permFile == null ? 0L : permFile.getLong("user.id");
    }
}
