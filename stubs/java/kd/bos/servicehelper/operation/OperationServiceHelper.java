/*
 * Stand-in for the form platform: runs an operation on rows. The standard action of save, delete
 * and status conversion works on the stand-in store; then the operation plug-ins that the entity's
 * metadata registers run with the operation's option variables. An operation's type picks its standard
 * action: the entity's "operationTypes" map a key to it ("saveforlogicentity": "save"), else it is the key.
 * A status conversion ("statusconvert") writes on the stored row the value that the entity's
 * "statusConvert" declares for the key: {"statusconvert": {"field": "substatus", "value": "0"}}.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDException;
import kd.bos.runner.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = plugins(entity, operationKey, option);
        plugins.forEach(p -> p.setOperationResult(result));
        BeforeOperationArgs args = new BeforeOperationArgs(operationKey, objs);
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(args);
            }
            if (args.isCancel()) {
                result.setSuccess(false);
                result.setMessage(args.getCancelMessage());
                result.getAllErrorInfo().add(new OperateErrorInfo(args.getCancelMessage()));
                return result;
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(args);
            }
            String type = operationType(entity, operationKey);
            for (DynamicObject obj : objs) {
                if ("save".equals(type)) {
                    if (obj.getDynamicObjectType().getProperty("boid") != null && obj.getLong("boid") == 0L) {
                        // the first version of a versioned entity stands for its business object: boid is its id
                        obj.set("id", obj.getLong("id") == 0L ? Store.get().genId() : obj.getPkValue());
                        obj.set("boid", obj.getPkValue());
                    }
                    Store.get().save(obj);
                } else if ("delete".equals(type)) {
                    Store.get().delete(entity, obj.getPkValue());
                } else if ("statusconvert".equals(type)) {
                    JSONObject convert = EntityMetadataCache.readJson("entities/" + entity + ".json").getJSONObject("statusConvert").getJSONObject(operationKey);
                    if (!Store.get().exists(entity, obj.getPkValue())) {
                        throw new KDException("no stored " + entity + " " + obj.getPkValue());
                    }
                    DynamicObject stored = Store.get().find(entity, obj.getPkValue());
                    stored.set(convert.getString("field"), convert.get("value"));
                    Store.get().save(stored);
                    obj.set(convert.getString("field"), convert.get("value"));
                }
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(args);
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(args);
            }
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.getSuccessPkIds().clear();
            result.getAllErrorInfo().add(new OperateErrorInfo(e.getMessage()));
        }
        return result;
    }

    /** The standard action of an operation: its type in the entity's "operationTypes", else its key. */
    private static String operationType(String entity, String operationKey) {
        JSONObject meta = EntityMetadataCache.readJson("entities/" + entity + ".json");
        JSONObject types = meta == null ? null : meta.getJSONObject("operationTypes");
        return types == null || !types.containsKey(operationKey) ? operationKey : types.getString(operationKey);
    }

    private static List<AbstractOperationServicePlugIn> plugins(String entity, String operationKey, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONObject meta = EntityMetadataCache.readJson("entities/" + entity + ".json");
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONArray classes = ops == null ? null : ops.getJSONArray(operationKey);
        if (classes != null) {
            for (Object className : classes) {
                try {
                    AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName((String) className).getDeclaredConstructor().newInstance();
                    p.setOption(option);
                    plugins.add(p);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(String.valueOf(className), e);
                }
            }
        }
        return plugins;
    }
}
