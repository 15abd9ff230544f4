/* Stand-in for the form platform: form metadata, read from resources forms/<formId>.json. */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JSONObject meta = EntityMetadataCache.readJson("forms/" + formId + ".json");
        return new FormConfig(meta == null ? null : meta.getString("caption"));
    }
}
