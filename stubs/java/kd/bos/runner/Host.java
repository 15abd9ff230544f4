/*
 * Stand-in host: opens forms, keeps the stack of open forms (the last is the current one), and
 * holds the extensions a script registers. A form whose metadata the project has opens for real;
 * a form of the host's own (a list picker such as bos_listf7) is only logged, and the runner's
 * "return" step plays its user's choice. A form shown in a container of its opener (InContainer)
 * is part of that page: the opener stays the current form, and the form closes with it.
 */
package kd.bos.runner;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldChoosePlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;

public class Host {
    private static Host current = new Host();
    private final List<Object[]> stack = new ArrayList<>();
    private final Map<String, List<String>> extensions = new LinkedHashMap<>();
    private int pages;

    public static Host get() {
        return current;
    }

    public static void reset() {
        current = new Host();
    }

    public void register(String point, String className) {
        extensions.computeIfAbsent(point, p -> new ArrayList<>()).add(className);
    }

    public List<String> extensions(String point) {
        return extensions.getOrDefault(point, List.of());
    }

    /** The current form: a FormView, or the show parameter of a host form. */
    public Object top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1)[0];
    }

    public FormView opener(Object frame) {
        for (Object[] f : stack) {
            if (f[0] == frame) {
                return (FormView) f[1];
            }
        }
        return null;
    }

    public FormView topView() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i)[0] instanceof FormView) {
                return (FormView) stack.get(i)[0];
            }
        }
        return null;
    }

    public IFormView findView(String pageId) {
        for (Object[] f : stack) {
            if (f[0] instanceof FormView && pageId != null && pageId.equals(((FormView) f[0]).getPageId())) {
                return (FormView) f[0];
            }
        }
        return null;
    }

    /** Brings the n-th open form of this id (from 1, in opening order) to the front. */
    public void focus(String formId, int n) {
        Object[] frame = stack.stream().filter(f -> f[0] instanceof FormView && formId.equals(((FormView) f[0]).getFormId()))
                .sorted(java.util.Comparator.comparing((Object[] f) -> ((FormView) f[0]).getPageId().length())
                        .thenComparing(f -> ((FormView) f[0]).getPageId()))
                .skip(n - 1L).findFirst().orElseThrow(() -> new IllegalArgumentException("no open form " + formId + " " + n));
        stack.remove(frame);
        stack.add(frame);
    }

    /** A form closes, and with it the forms shown in its containers. */
    void closed(Object frame) {
        stack.removeIf(f -> f[0] == frame || f[1] == frame && f[0] instanceof FormView
                && ((FormView) f[0]).getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer);
    }

    public static boolean hasForm(String formId) {
        return Host.class.getClassLoader().getResource("forms/" + formId + ".json") != null;
    }

    public void showForm(FormView opener, FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId("page" + (++pages));
        }
        if (opener != null) {
            p.setParentPageId(opener.getPageId());
            StringBuilder s = new StringBuilder("showForm " + p.getFormId());
            if (p instanceof ListShowParameter) {
                ListShowParameter lp = (ListShowParameter) p;
                if ("perm_choosefieldpage".equals(lp.getBillFormId())) { // the role field chooser lets its extensions narrow the fields
                    new HRPluginProxy<>(null, IRoleFieldChoosePlugin.class, IRoleFieldChoosePlugin.class.getName(), null)
                            .callAfter(ext -> { ext.filterField((String) lp.getCustomParam("paramEntityName"), lp); return null; });
                }
                s.append(" list of ").append(lp.getBillFormId()).append(lp.isMultiSelect() ? " (multi)" : "");
                s.append(" filters ").append(lp.getListFilterParameter());
            }
            if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
                s.append(" pk ").append(((BillShowParameter) p).getPkId());
            }
            s.append(' ').append(p.getOpenStyle().getShowType()).append(' ').append(p.getStatus());
            if (p.getCaption() != null) {
                s.append(" \"").append(p.getCaption()).append('"');
            }
            s.append(" params ").append(Log.json(p.getCustomParams()));
            opener.log(s.toString());
        }
        if (hasForm(p.getFormId()) || p instanceof ListShowParameter && ListView.listMeta((ListShowParameter) p) != null) {
            open(p, opener);
        } else {
            stack.add(new Object[]{p, opener});
        }
    }

    /** The controls a plug-in added in loadCustomControlMetas join the form's controls, their fields the model. */
    @SuppressWarnings("unchecked")
    private static void addCustomControls(JSONObject meta, JSONObject fields, List<Map<String, Object>> items) {
        if (meta.getJSONObject("controls") == null) {
            meta.put("controls", new JSONObject());
        }
        for (Map<String, Object> item : items) {
            Object key = item.containsKey("key") ? item.get("key") : item.get("id");
            if (item.get("type") != null) {
                meta.getJSONObject("controls").put(String.valueOf(key), item.get("type"));
            }
            if (item.get("fieldType") != null) {
                fields.put(String.valueOf(key), item.get("fieldType"));
            }
            if (item.get("items") instanceof List) {
                addCustomControls(meta, fields, (List<Map<String, Object>>) item.get("items"));
            }
        }
    }

    private void open(FormShowParameter p, FormView opener) {
        JSONObject meta = p instanceof ListShowParameter ? ListView.listMeta((ListShowParameter) p)
                : EntityMetadataCache.readJson("forms/" + p.getFormId() + ".json");
        String entity = meta.getString("entity");
        MainEntityType type = new MainEntityType(entity == null ? p.getFormId() : entity);
        if (entity != null) {
            EntityMetadataCache.getDataEntityType(entity).getPropertyMap().values().forEach(type::registerProperty);
        }
        EntityMetadataCache.addProperties(type, meta);
        FormView view = p instanceof ListShowParameter ? new ListView(p, meta, opener)
                : entity != null ? new BillView(p, meta, opener) : new FormView(p, meta, opener);
        DataModel model = new DataModel(view, type);
        view.setModel(model);
        // a form shown in a container of its opener becomes part of that page: the opener stays the current form
        boolean inside = opener != null && p.getOpenStyle().getShowType() == ShowType.InContainer;
        stack.add(inside ? stack.indexOf(stack.stream().filter(f -> f[0] == opener).findFirst().orElse(null)) : stack.size(),
                new Object[]{view, opener});
        for (Object className : meta.getJSONArray("plugins")) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName((String) className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(String.valueOf(className), e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
        view.getPlugins().forEach(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            Log.add(opener, "open " + p.getFormId() + " cancelled: " + pre.getCancelMessage());
            closed(view);
            return;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(p);
        view.getPlugins().forEach(pl -> pl.loadCustomControlMetas(metas));
        JSONObject added = new JSONObject();
        addCustomControls(meta, added, metas.getItems());
        EntityMetadataCache.addProperties(type, new JSONObject(Map.of("fields", added)));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, type);
        view.getPlugins().forEach(pl -> pl.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model = new DataModel(view, typeArgs.getNewEntityType());
            view.setModel(model);
        }
        view.log("open " + p.getStatus());
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(IFormPlugin::initialize);
        view.getPlugins().forEach(pl -> pl.registerListener(e));
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (pk != null && entity != null && Store.get().exists(entity, pk)) {
            DynamicObject row = Store.get().find(entity, pk);
            model.load(row);
            view.getPlugins().forEach(pl -> pl.afterLoadData(e));
        } else {
            model.beginInit();
            model.createNewData();
            BizDataEventArgs created = new BizDataEventArgs(model);
            view.getPlugins().forEach(pl -> pl.createNewData(created));
            model.endInit();
            view.getPlugins().forEach(pl -> pl.afterCreateNewData(e));
        }
        view.getPlugins().forEach(pl -> pl.beforeBindData(e));
        view.bindGrids();
        view.getPlugins().forEach(pl -> pl.afterBindData(e));
    }
}
