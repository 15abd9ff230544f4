/*
 * Stand-in for the form platform: the plug-in of the query data-source designer page. A relation
 * row's join conditions (its joincondition field, a JSON list of {parentField, childField,
 * conditionField}) are kept in the page cache under QueryDynSourcePlugInCache, keyed
 * "parentAlias:childAlias". Saving runs the page checker of the validator class that the form's
 * metadata names ("validator"); its messages are shown and stop the save.
 */
package kd.bos.designer.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.runner.FormView;

public class QueryDynSourcePlugIn extends AbstractFormPlugin {
    private static final String CACHE = "QueryDynSourcePlugInCache";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!"joincondition".equals(e.getProperty().getName())) {
            return;
        }
        Map<String, Object> conditions = new LinkedHashMap<>();
        for (DynamicObject row : getModel().getEntryEntity("queryrelationenrtry")) {
            String json = row.getString("joincondition");
            if (json != null && !json.isBlank()) {
                conditions.put(row.getString("parententityalias") + ":" + row.getString("childentityalias"), JSON.parseArray(json));
            }
        }
        getPageCache().put(CACHE, JSON.toJSONString(conditions));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (!"save".equals(((FormOperate) e.getSource()).getOperateKey())) {
            return;
        }
        String validator = ((FormView) getView()).getMeta().getString("validator");
        try {
            List<String> messages = (List<String>) Class.forName(validator).getMethod("pageInfoChecker", IDataModel.class, IPageCache.class)
                    .invoke(null, getModel(), getPageCache());
            if (!messages.isEmpty()) {
                getView().showErrorNotification(String.join("\n", messages));
                e.setCancel(true);
            }
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw (RuntimeException) ex.getCause();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(validator, ex);
        }
    }
}
