package kd.hr.hrcs.common.constants.perm;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Description:权限通用工具
 */
public class HRPermCommonUtil {

    /**
     * The app a form's permission is checked in: the app the form was opened in, or the given
     * default app when it was opened outside one.
     */
    public static String getAppNumberFormShowParam(FormShowParameter showParameter, String defaultAppNumber) {
        String appId = showParameter.getAppId();
        return HRStringUtils.isEmpty(appId) ? defaultAppNumber : appId;
    }
}
