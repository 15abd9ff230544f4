/*
 * Builds the dynamic controls of one dimension group's container page and records metadata for
 * each control. A single private builder serves two callers: createCustomControlPanel keeps the
 * built panel and throws away the metadata, while getControlMap keeps the metadata and throws away
 * the panel. Because both walk the same dimensions in the same order, the metadata keys match the
 * keys of the controls actually shown. Each control's metadata starts as a copy of its owner
 * (business function, group, dimension id). deleteControl later matches on that owner to drop a
 * closing page's controls from the main page's "control_" cache entry.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Description:数据权限维度的动态控件：每个维度一行，含名称、"不限"复选框、警示面板和按显示类型生成的取值控件
 * （树、列表：HTML 控件与选值、查看图标；复选框：每个取值一个复选框；组织团队：每个结构项目一组）。
 * 控件标识为 业务职能#维度组#维度id，控件元数据记录在主页面缓存中（control_主页面id）
 */
public class DynamicControlHelper {

    /**
     * The panel of a dimension group's controls, for the container page whose show parameters
     * (the event's source) name the business function and the group. Only dimensions whose number
     * is in assignedDimList and whose info is known are built.
     */
    public static FlexPanelAp createCustomControlPanel(Map<String, Map<String, Object>> dimInfoMap, List<String> assignedDimList,
            LoadCustomControlMetasArgs evt, Set<String> entityList, Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
            Map<String, Set<String>> roleDimRelateDisableMap) {
        // The event source must be the container's FormShowParameter. Its custom params carry the
        // business function and group that were set when the container was shown.
        FormShowParameter parameter = (FormShowParameter) evt.getSource();
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey("flexpanelap");
        // A throwaway map collects the metadata here, because only the panel is wanted.
        build((String) parameter.getCustomParam("currentHRbuCaFunc"), (String) parameter.getCustomParam("dimensionGroup"),
                dimInfoMap, assignedDimList, panel, new HashMap<>());
        return panel;
    }

    /** The metadata of every dynamic control of a dimension group, by control key. */
    public static Map<String, Map<String, Object>> getControlMap(String hrBuCaFunc, String groupId,
            Map<String, Map<String, Object>> dimInfoMap, List<String> dimNumbers) {
        Map<String, Map<String, Object>> controlMap = new LinkedHashMap<>();
        // The panel built here is discarded and only the metadata is returned. The LinkedHashMap
        // keeps the controls in build order.
        build(hrBuCaFunc, groupId, dimInfoMap, dimNumbers, new FlexPanelAp(), controlMap);
        return controlMap;
    }

    private static void build(String hrBuCaFunc, String groupId, Map<String, Map<String, Object>> dimInfoMap, List<String> dimNumbers,
            FlexPanelAp panel, Map<String, Map<String, Object>> controlMap) {
        // Rows follow dimInfoMap's iteration order, not the order of dimNumbers. A number that has
        // no entry in dimInfoMap builds nothing: with dimNumbers [A, B] and only B known, one row
        // is built.
        for (Map<String, Object> dimInfo : dimInfoMap.values()) {
            if (!dimNumbers.contains((String) dimInfo.get("dimensionNumber"))) {
                continue;
            }
            String dimId = (String) dimInfo.get("dimId");
            // For example, function "100", group "g1" and dimension "7" give "100#g1#7", so the
            // row key is "dimpanel#100#g1#7". The same dimension under another function or group
            // therefore gets different keys.
            String controlKey = hrBuCaFunc + "#" + groupId + "#" + dimId;
            // The owner map is only a template. add copies it for each control, so later puts on
            // one control's metadata do not reach the others.
            Map<String, Object> owner = new HashMap<>();
            owner.put("currentHRbuCaFunc", hrBuCaFunc);
            owner.put("dimensionGroup", groupId);
            owner.put("dimId", dimId);

            FlexPanelAp row = new FlexPanelAp();
            row.setKey("dimpanel#" + controlKey);
            LabelAp label = new LabelAp();
            label.setKey("dimlabel#" + controlKey);
            label.setName(new LocaleString((String) dimInfo.get("name")));
            add(row, label, controlMap, owner);

            CheckBoxField field = new CheckBoxField();
            field.setKey("cbxnotlimit#" + controlKey);
            FieldAp notLimit = new FieldAp();
            notLimit.setKey(field.getKey());
            notLimit.setName(new LocaleString(ResManager.loadKDString("不限", "DynamicControlHelper_0", "hrmp-hrcs-business")));
            notLimit.setField(field);
            // This metadata is kept so that each branch below can record which value controls the
            // "not limited" box governs.
            Map<String, Object> notLimitMeta = add(row, notLimit, controlMap, owner);

            FlexPanelAp warn = new FlexPanelAp();
            warn.setKey("cbwarntemppanel" + controlKey);
            add(row, warn, controlMap, owner);

            String showType = (String) dimInfo.get("showType");
            // The show type picks the value controls: checkbox, teamblock, or otherwise a single
            // HTML panel.
            if (HRStringUtils.equals("checkbox", showType)) {
                List<String> checkBoxKeys = new ArrayList<>();
                // Ids and names are paired by position, so enumNameList must be at least as long
                // as enumIdList. Enum id 3 in row "100#g1#7" gives box key "cbx3#100#g1#7".
                List<?> enumIds = (List<?>) dimInfo.get("enumIdList");
                List<?> enumNames = (List<?>) dimInfo.get("enumNameList");
                for (int i = 0; i < enumIds.size(); i++) {
                    CheckBoxField box = new CheckBoxField();
                    box.setKey("cbx" + enumIds.get(i) + "#" + controlKey);
                    FieldAp boxAp = new FieldAp();
                    boxAp.setKey(box.getKey());
                    boxAp.setName(new LocaleString(String.valueOf(enumNames.get(i))));
                    boxAp.setField(box);
                    Map<String, Object> boxMeta = add(row, boxAp, controlMap, owner);
                    boxMeta.put("enumValue", String.valueOf(enumIds.get(i)));
                    boxMeta.put("enumName", enumNames.get(i));
                    checkBoxKeys.add(box.getKey());
                }
                // In this branch fieldControl is a JSON array of box keys, while the HTML-panel
                // branch stores a single vector key. Readers must handle both shapes.
                notLimitMeta.put("fieldControl", JSON.toJSONString(checkBoxKeys));
            } else if (HRStringUtils.equals("teamblock", showType)) {
                // Each struct project gets its own block, keyed by controlKey#project id, with its
                // own value controls. In this branch the "not limited" box gets no fieldControl.
                for (Object item : (List<?>) dimInfo.get("structProjects")) {
                    Map<?, ?> project = (Map<?, ?>) item;
                    String blockKey = controlKey + "#" + project.get("id");
                    FlexPanelAp block = new FlexPanelAp();
                    block.setKey("customteamblockpanel#" + blockKey);
                    LabelAp blockLabel = new LabelAp();
                    blockLabel.setKey("customteamblocklabel#" + blockKey);
                    blockLabel.setName(new LocaleString(String.valueOf(project.get("name"))));
                    add(block, blockLabel, controlMap, owner);
                    Map<String, Object> vectorMeta = addValueControls(block, "customhtmlteamblock#" + blockKey,
                        "customteamblock#" + blockKey, "customview#" + blockKey, controlMap, owner);
                    vectorMeta.put("structProject", String.valueOf(project.get("id")));
                    vectorMeta.put("structName", project.get("name"));
                    add(row, block, controlMap, owner);
                }
            } else {
                // Any other show type, including null, lands here. Only "tree" uses the "custom"
                // prefix; every other type uses "dynabasedata".
                boolean tree = HRStringUtils.equals("tree", showType);
                String prefix = tree ? "custom" : "dynabasedata";
                FlexPanelAp htmlPanel = new FlexPanelAp();
                htmlPanel.setKey(prefix + "htmlpanel#" + controlKey);
                boolean hrbu = HRStringUtils.equals("hrbu", (String) dimInfo.get("dataSource"));
                // The view key depends on the show type and data source: a tree over "hrbu" gets
                // funcdimcustomview#, any other tree gets basedatadimcustomview#, and a non-tree
                // gets dynabasedataview#.
                String viewKey = (tree ? (hrbu ? "funcdimcustomview#" : "basedatadimcustomview#") : "dynabasedataview#") + controlKey;
                Map<String, Object> vectorMeta = addValueControls(htmlPanel, (tree ? "customhtml#" : "dynabasedatahtml#") + controlKey,
                    prefix + "vector#" + controlKey, viewKey, controlMap, owner);
                vectorMeta.put("htmlPanelControlKey", htmlPanel.getKey());
                add(row, htmlPanel, controlMap, owner);
                // The "not limited" box records the picking vector, its HTML control and the HTML
                // panel, so it can reach them without rebuilding the keys.
                notLimitMeta.put("fieldControl", prefix + "vector#" + controlKey);
                notLimitMeta.put("htmlControl", vectorMeta.get("htmlControl"));
                notLimitMeta.put("htmlPanelControlKey", htmlPanel.getKey());
            }
            // The row joins the group panel only after all its children have been added.
            panel.getItems().add(row);
        }
    }

    /**
     * The HTML control that shows a dimension's values, the vector that picks them and the one
     * that views them; the picking vector's metadata, which names the other two, is returned.
     */
    private static Map<String, Object> addValueControls(FlexPanelAp parent, String htmlKey, String vectorKey, String viewKey,
            Map<String, Map<String, Object>> controlMap, Map<String, Object> owner) {
        // Children are added in the order HTML, picking vector, viewing vector. Each gets the
        // shared owner metadata.
        HtmlAp html = new HtmlAp();
        html.setKey(htmlKey);
        add(parent, html, controlMap, owner);
        VectorAp vector = new VectorAp();
        vector.setKey(vectorKey);
        Map<String, Object> vectorMeta = add(parent, vector, controlMap, owner);
        // Only the picking vector names its siblings, which is why its metadata is returned to the
        // caller.
        vectorMeta.put("htmlControl", htmlKey);
        vectorMeta.put("viewControl", viewKey);
        VectorAp view = new VectorAp();
        view.setKey(viewKey);
        add(parent, view, controlMap, owner);
        return vectorMeta;
    }

    private static Map<String, Object> add(FlexPanelAp parent, ControlAp control, Map<String, Map<String, Object>> controlMap,
            Map<String, Object> owner) {
        parent.getItems().add(control);
        // The copy gives each control independent metadata, seeded with the owner's function,
        // group and dimension.
        Map<String, Object> meta = new HashMap<>(owner);
        // A key that is already present is overwritten, so the last control added under a given
        // key wins.
        controlMap.put(control.getKey(), meta);
        return meta;
    }

    /** Forgets the dynamic controls of a closing container page in its main page's cache. */
    public static void deleteControl(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        String mainPageId = (String) params.get("mainPageId");
        PermPageCacheUtil cacheUtil = new PermPageCacheUtil(new PageCache(mainPageId, false));
        String cacheKey = "control_" + mainPageId;
        Map<String, Map<String, Object>> controls = cacheUtil.getAllControl(cacheKey);
        // Removing through the values view deletes whole entries. A control is dropped when both
        // its function and its group equal this page's show params.
        controls.values().removeIf(meta -> HRStringUtils.equals((String) params.get("currentHRbuCaFunc"), (String) meta.get("currentHRbuCaFunc"))
                && HRStringUtils.equals((String) params.get("dimensionGroup"), (String) meta.get("dimensionGroup")));
        // The cache entry is removed and then rebuilt one control at a time, so it ends up holding
        // only the controls of other container pages.
        cacheUtil.remove(cacheKey);
        controls.forEach((key, meta) -> cacheUtil.addControl(cacheKey, key, meta));
    }
}
