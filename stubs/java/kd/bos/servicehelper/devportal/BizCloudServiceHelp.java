/* Stand-in for the form platform: the clouds of the developer portal (bos_devportal_bizcloud), from the stand-in store. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class BizCloudServiceHelp {
    /** The cloud the app belongs to. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        return Store.get().find("bos_devportal_bizapp", appId).getDynamicObject("bizcloud");
    }
}
