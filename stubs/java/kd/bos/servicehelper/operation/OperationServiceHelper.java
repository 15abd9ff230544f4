/*
 * Stand-in for the form platform: runs an operation on rows. The standard action of save and
 * delete works on the stand-in store; then the operation plug-ins that the entity's metadata
 * registers run with the operation's option variables.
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
            for (DynamicObject obj : objs) {
                if ("save".equals(operationKey)) {
                    Store.get().save(obj);
                } else if ("delete".equals(operationKey)) {
                    Store.get().delete(entity, obj.getPkValue());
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
