package kd.hr.hrcs.bussiness.service.perm.dyna;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamDataSource;

/**
 * Description:规则参数取数配置服务. The fetch settings of rule parameters are rows of the
 * paramentry of data sources (hrcs_dynadatasource), one data source per message publisher; a data
 * source's authaction tells whether it serves assignment ("1") or cancellation ("2").
 */
public class RuleParamApplyServiceHelper {
    private static final String DATA_SOURCE = "hrcs_dynadatasource";
    private static final String PARAM_ENTRY = "paramentry";
    private static final String ASSIGN = "1";
    private static final String CANCEL = "2";

    private static DynamicObject[] dataSources(String authAction, QFilter... filters) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("authaction", "=", authAction));
        all.add(new QFilter("enable", "=", "1"));
        return new HRBaseServiceHelper(DATA_SOURCE).loadDynamicObjectArray(all.toArray(new QFilter[0]));
    }

    /** 取消取数数据源: the enabled data source that serves cancellation, or null. */
    public static DynamicObject queryCancelSource() {
        DynamicObject[] sources = dataSources(CANCEL);
        return sources.length > 0 ? sources[0] : null;
    }

    /** The cancel data sources that hold a fetch setting of the rule parameter. */
    public static DynamicObject[] queryCancelDataSourceByRuleParam(long ruleParamId) {
        return dataSources(CANCEL, new QFilter(PARAM_ENTRY + ".ruleparam", "=", ruleParamId));
    }

    /** The assignment data sources that hold a fetch setting of the rule parameter. */
    public static DynamicObject[] queryDataSourceByRuleParamId(Long ruleParamId) {
        return dataSources(ASSIGN, new QFilter(PARAM_ENTRY + ".ruleparam", "=", ruleParamId));
    }

    /**
     * The scenes whose publisher's assignment data source holds a fetch setting of the rule
     * parameter: enabled assignment scenes (hrcs_dynascene), scene id to that data source.
     */
    public static Map<Long, DynamicObject> querySceneByRuleParam(long ruleParamId) {
        Map<Long, DynamicObject> sceneDsMap = new LinkedHashMap<>();
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
        for (DynamicObject dataSource : queryDataSourceByRuleParamId(ruleParamId)) {
            for (DynamicObject scene : sceneHelper.queryOriginalArray("id", new QFilter[]{
                    new QFilter("msgpublisher", "=", dataSource.getLong("msgpublisher.id")),
                    new QFilter("authaction", "like", "%" + ASSIGN + "%"), new QFilter("enable", "=", "1")})) {
                sceneDsMap.put(scene.getLong("id"), dataSource);
            }
        }
        return sceneDsMap;
    }

    /** Each scene's fetch setting of the rule parameter, read from its data source, as a serialized RuleParamDataSource. */
    public static Map<Long, String> convertToFill(long ruleParamId, Map<Long, DynamicObject> sceneDsMap) {
        Map<Long, String> assignDsInfo = new LinkedHashMap<>();
        for (Map.Entry<Long, DynamicObject> sceneDs : sceneDsMap.entrySet()) {
            DynamicObject dataSource = sceneDs.getValue();
            for (DynamicObject row : dataSource.getDynamicObjectCollection(PARAM_ENTRY)) {
                if (row.getLong("ruleparam.id") != ruleParamId) {
                    continue;
                }
                RuleParamDataSource ds = new RuleParamDataSource(row.getString("fetchmode"));
                ds.setPublisherId(dataSource.getLong("msgpublisher.id"));
                ds.setSysPreset(row.getBoolean("checkboxfield"));
                // fetch mode 2: a custom formula
                if (HRStringUtils.equals("2", ds.getQueryType())) {
                    ds.setDynaFormulaId(row.getLong("dynaformula.id"));
                } else {
                    ds.setDataSourceType(row.getString("fetchsource"));
                    if (HRStringUtils.equals("2", ds.getDataSourceType())) {
                        ds.setQuerySource(row.getLong("publisherds.id"));
                        ds.setSourceFieldKey(row.getString("param_propkey"));
                        ds.setSourceFieldName(row.getString("param_propname"));
                    } else {
                        for (DynamicObject sub : row.getDynamicObjectCollection("paramentitysubentry")) {
                            ds.getEntityDsInfos().put(sub.getLong("paramentity_publisherds.id"),
                                    sub.getString("paramentity_propkey") + "#" + sub.getString("paramentity_propname"));
                        }
                    }
                }
                assignDsInfo.put(sceneDs.getKey(), JSONArray.toJSONString(ds));
            }
        }
        return assignDsInfo;
    }

    /** True when no dynamic authorization scheme of the scene uses the rule parameter in its rules. */
    public static boolean getAssignRuleParamReference(Long ruleParamId, Long sceneId) {
        return !new HRBaseServiceHelper("hrcs_dynascheme").isExists(new QFilter[]{new QFilter("scene", "=", sceneId),
                new QFilter("ruleentry.ruleparam", "=", ruleParamId)});
    }

    /** True when no dynamic authorization scheme uses the rule parameter in its cancel rules. */
    public static boolean getCancelRuleParamReference(Long ruleParamId) {
        return !new HRBaseServiceHelper("hrcs_dynascheme").isExists(new QFilter("cancelruleentry.ruleparam", "=", ruleParamId));
    }

    /** The assignment data source of a publisher, or null. */
    public static DynamicObject queryDsByPublisher(long publisherId) {
        DynamicObject[] sources = dataSources(ASSIGN, new QFilter("msgpublisher", "=", publisherId));
        return sources.length > 0 ? sources[0] : null;
    }

    /** The assignment data source of each publisher, null for a publisher without one. */
    public static Map<Long, DynamicObject> queryDsByPublisher(Set<Long> publisherIds) {
        Map<Long, DynamicObject> publisherDsMap = new LinkedHashMap<>();
        for (Long publisherId : publisherIds) {
            publisherDsMap.put(publisherId, publisherId == null ? null : queryDsByPublisher(publisherId));
        }
        return publisherDsMap;
    }

    /** The assignment data source of a scene's publisher, or null. */
    public static DynamicObject queryDsBySceneId(Long sceneId) {
        DynamicObject scene = new HRBaseServiceHelper("hrcs_dynascene").queryOriginalOne("msgpublisher", sceneId);
        return scene == null ? null : queryDsByPublisher(scene.getLong("msgpublisher"));
    }

    /** Shows the assignment formula of a rule parameter (hrcs_dynaformula, by its boid; a new one for 0) in a panel of the view. */
    public static void openDynaFormulaPage(Long formulaId, long ruleParamId, Long publisherId, String flexKey, IFormView view) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("ruleParamId", ruleParamId);
        params.put("publisherId", publisherId);
        view.getPageCache().put("formulaPageId", showFormula(formulaId, params, flexKey, view));
    }

    /** Shows the cancel formula of a rule parameter in a panel of the view. */
    public static void openCancelDynaFormulaPage(Long formulaId, long ruleParamId, String flexKey, IFormView view) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("ruleParamId", ruleParamId);
        view.getPageCache().put("formulaPageId_cancel", showFormula(formulaId, params, flexKey, view));
    }

    private static String showFormula(Long formulaId, Map<String, Object> params, String flexKey, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hrcs_dynaformula");
        DynamicObject formula = formulaId == null || formulaId == 0L ? null
                : new HRBaseServiceHelper("hrcs_dynaformula").queryOriginalOne("id", new QFilter("boid", "=", formulaId));
        if (formula != null) {
            parameter.setPkId(formula.getLong("id"));
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexKey);
        view.showForm(parameter);
        return parameter.getPageId();
    }

    /** The fields of an entity, for the field picker: key and name (the key where the metadata names none). */
    public static ArrayList<Map<String, Object>> getEntityFieldMap(String entityNumber) {
        ArrayList<Map<String, Object>> fields = new ArrayList<>();
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityNumber).getPropertyMap().values()) {
            Map<String, Object> field = new HashMap<>(2);
            field.put("key", prop.getName());
            String caption = prop.getDisplayName() == null ? null : prop.getDisplayName().toString();
            field.put("name", HRStringUtils.isEmpty(caption) ? prop.getName() : caption);
            fields.add(field);
        }
        return fields;
    }

    /** Shows a picker of these fields; a picked field comes back as the primary key "key|name". */
    public static void showFieldForm(ArrayList<Map<String, Object>> fields, CloseCallBack closeCallBack, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hrcs_dynafieldselect");
        parameter.setLookUp(true);
        List<String> rows = new ArrayList<>(fields.size());
        fields.forEach(field -> rows.add(field.get("key") + "|" + field.get("name")));
        parameter.setCustomParam("fields", rows);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
