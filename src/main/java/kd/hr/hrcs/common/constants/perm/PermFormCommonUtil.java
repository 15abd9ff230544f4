package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description:权限表单公共工具：应用的扩展关系、行业和表单名称
 */
public class PermFormCommonUtil {

    /** Ids of the apps that extend the app (their master id is the app's id). */
    public static List<String> getAllExtAppId(String appId) {
        return DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fmasterid = ? order by fid",
            new Object[] {appId}, rs -> {
                List<String> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
                return ids;
            });
    }

    /** App id to the ids of its extension apps, for every app given. */
    public static Map<String, List<String>> getAllExtAppIds(List<String> appIds) {
        Map<String, List<String>> result = new HashMap<>(appIds.size());
        for (String appId : appIds) {
            result.put(appId, getAllExtAppId(appId));
        }
        return result;
    }

    /** Every app id to the id of its original app: an extension app's master, else the app itself. */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        return DB.query(DBRoute.meta, "select fid, fmasterid from t_meta_bizapp", rs -> {
            Map<String, String> rel = new HashMap<>();
            while (rs.next()) {
                String master = rs.getString(2);
                rel.put(rs.getString(1), master == null || master.isEmpty() ? rs.getString(1) : master);
            }
            return rel;
        });
    }

    /** Industry id to its name, from the stored industries (bd_industry). */
    public static Map<Long, String> getAllIndustryInfo() {
        Map<Long, String> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_industry", "id,name", null)) {
            result.put(row.getLong("id"), row.getString("name"));
        }
        return result;
    }

    /** The name of the runtime form (entity) with this number, or the number when there is none. */
    public static String getRuntimeFormName(String formNumber) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_entityobject", "name",
            new QFilter[] {new QFilter("number", "=", formNumber)});
        return form == null ? formNumber : form.getString("name");
    }

    /** Sets whether the model, its entries included, counts as changed. */
    public static void setDataChanged(IDataModel model, boolean withEntries, boolean changed) {
        model.setDataChanged(changed);
    }

    /** Closes the page on the client at once, with no second close check (the platform's helper). */
    public static void closeClientForm(IFormView view) {
        kd.bos.permission.formplugin.util.PermFormCommonUtil.closeClientForm(view);
    }
}
