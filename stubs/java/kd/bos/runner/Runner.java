/*
 * Stand-in host: the runner. It reads a script, one step a line, plays the user's and the
 * platform's part on the forms and prints what the user would see. Steps:
 *   user <id> | lang <zh_CN|en_US> | org <id>
 *   data <entity> <json object or array>     stores rows
 *   sql <statement>                          runs on the stand-in database; a query prints its rows
 *   ext <point> <class>                      registers an extension, as a customer would
 *   open <formId> [status=addnew|edit|view] [pk=<id>] [key=value ...]   custom parameters ("..." keeps a text,
 *        12L is a long, key:={...} or key:=[...] hands a JSON object or array); opened
 *        from the current form, if any, as the host's own buttons of that form would open it
 *   set <field> <value> | set <entry>[<row>].<field> <value>   (missing rows are added, as the user would)
 *   op <operation> | confirm yes|no|ok|cancel
 *   click <control> | item <toolbar> <item> | tree <control> click|dblclick|expand|check|uncheck <nodeId>
 *   row <entry> <n> [<n> ...]                selects rows of an entry grid or a list (the last gets the focus)
 *   list <formId> [key=value ...]            opens the list of a form's entity (the "list" part of its metadata)
 *   custom <control> <event> [<args>]        a client control sends a custom event to the plug-ins
 *   page <entry> <n> [<rows>]                turns an entry grid to page n (from 1), rows a page
 *   filter <entry> <column> <op> <value> | sort <entry> <column> asc|desc|none   server-side filter and sort of a grid
 *   search <control> <text>                  enters a text in a search box
 *   tab <tab> <page>                         selects a page of a tab control
 *   focus <formId> [<n>]                     brings the n-th open form of this id (from 1, in opening order) to the front
 *   f7 <field>                               opens a reference field's picker (on a list: a filter field's)
 *   link <field> <row> [<entry>]             clicks a hyperlink cell of a list row (from 0), or of an entry grid's
 *   return <json>                            closes the last child form with this data
 *   close | show | query <entity> [<field> <op> <value>]
 * A click, item or set on a hidden or disabled control is only logged, as the user cannot reach it.
 * Lines starting with # are comments.
 */
package kd.bos.runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Runner {
    private final List<String> out = new ArrayList<>();
    private final Map<FormShowParameter, Object[]> pickers = new java.util.IdentityHashMap<>();

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        System.out.println(String.join("\n", run(lines)));
    }

    /** Runs a script on a fresh host and returns what it printed. */
    public static List<String> run(List<String> lines) {
        Store.reset();
        Host.reset();
        H2.reset();
        kd.hr.hbp.common.cache.HRAppCache.reset();
        RequestContext.reset();
        Log.drain();
        Runner runner = new Runner();
        for (String line : lines) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            runner.out.add("> " + line.trim());
            try {
                runner.step(line.trim());
            } catch (KDException e) {
                Log.add(Host.get().topView(), "error shown: " + e.getMessage());
            } catch (RuntimeException e) {
                Log.add(Host.get().topView(), "exception " + e);
                if (System.getenv("RUNNER_TRACE") != null) {
                    e.printStackTrace();
                }
            }
            for (String logged : Log.drain()) {
                runner.out.add("  " + logged);
            }
        }
        return runner.out;
    }

    private void step(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+");
        switch (words[0]) {
            case "user":
                RequestContext.get().setUserId(Long.parseLong(args[0]));
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(args[0]));
                break;
            case "lang":
                RequestContext.get().setLang(Lang.valueOf(args[0]));
                break;
            case "data":
                data(args[0], rest.substring(args[0].length()).trim());
                break;
            case "sql":
                sql(rest);
                break;
            case "ext":
                Host.get().register(args[0], args[1]);
                break;
            case "open":
                open(rest);
                break;
            case "set":
                set(args[0], rest.substring(args[0].length()).trim());
                break;
            case "click":
                if (usable(args[0])) {
                    control(args[0]).click();
                }
                break;
            case "item":
                if (usable(args[1])) {
                    ((Toolbar) control(args[0])).clickItem(args[1]);
                }
                break;
            case "tree":
                tree((TreeView) control(args[0]), args[1], args[2]);
                break;
            case "list":
                list(rest);
                break;
            case "custom":
                String[] custom = rest.split("\\s+", 3);
                CustomEventArgs event = new CustomEventArgs(current(), custom[0], custom[1], custom.length > 2 ? custom[2] : null);
                for (IFormPlugin plugin : new ArrayList<>(current().getPlugins())) {
                    plugin.customEvent(event);
                }
                break;
            case "op":
                current().invokeOperation(args[0]);
                break;
            case "confirm":
                current().answerConfirm("yes".equals(args[0]) ? MessageBoxResult.Yes
                        : "ok".equals(args[0]) ? MessageBoxResult.OK : "no".equals(args[0]) ? MessageBoxResult.No : MessageBoxResult.Cancel);
                break;
            case "row":
                int[] rows = java.util.Arrays.stream(args, 1, args.length).mapToInt(Integer::parseInt).toArray();
                if (control(args[0]) instanceof BillList) {
                    ((BillList) control(args[0])).selectRows(rows);
                } else {
                    ((EntryGrid) control(args[0])).selectRows(rows);
                }
                break;
            case "filter":
                ((EntryGrid) control(args[0])).filter(args[1], args[2], rest.split("\\s+", 4)[3]);
                break;
            case "sort":
                ((EntryGrid) control(args[0])).sort(args[1], List.of("none", "asc", "desc").indexOf(args[2]));
                break;
            case "page":
                ((EntryGrid) control(args[0])).gotoPage(Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
                break;
            case "search":
                ((Search) control(args[0])).enter(rest.substring(args[0].length()).trim());
                break;
            case "tab":
                ((kd.bos.form.control.Tab) control(args[0])).selectTab(args[1]);
                break;
            case "focus":
                Host.get().focus(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1);
                break;
            case "f7":
                f7(args[0]);
                break;
            case "link":
                if (args.length > 2) {
                    ((EntryGrid) control(args[2])).hyperLinkClick(args[0], Integer.parseInt(args[1]));
                } else {
                    ((BillList) control("billlistap")).hyperLinkClick(args[0], Integer.parseInt(args[1]));
                }
                break;
            case "return":
                returnData(rest.isEmpty() ? null : JSON.parse(rest));
                break;
            case "close":
                current().close();
                break;
            case "show":
                show();
                break;
            case "query":
                query(args);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + words[0]);
        }
    }

    private FormView current() {
        Object top = Host.get().top();
        if (!(top instanceof FormView)) {
            throw new IllegalStateException("no project form is current");
        }
        return (FormView) top;
    }

    private Control control(String key) {
        Control c = current().getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        return c;
    }

    private void data(String entity, String json) {
        Object parsed = JSON.parse(json);
        JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray(List.of(parsed));
        for (Object row : rows) {
            DynamicObject obj = Store.fromJson(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row);
            Store.get().save(obj);
            out.add("  stored " + entity + " " + obj.getPkValue());
        }
    }

    private void sql(String statement) {
        try (Statement st = H2.connection().createStatement()) {
            if (st.execute(statement)) {
                try (java.sql.ResultSet rs = st.getResultSet()) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        out.add("  row " + JSON.toJSONString(row));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private void open(String rest) {
        String[] words = rest.split("\\s+", 2);
        Map<String, Object> params = params(words.length > 1 ? words[1] : "");
        Object pk = params.remove("pk");
        Object status = params.remove("status");
        FormShowParameter p = pk != null ? new kd.bos.base.BaseShowParameter() : new FormShowParameter();
        if (pk != null) {
            ((BillShowParameter) p).setPkId(pk);
        }
        p.setFormId(words[0]);
        p.setStatus(status == null ? (pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT)
                : OperationStatus.valueOf(status.toString().toUpperCase()));
        p.setCustomParams(params);
        Object top = Host.get().top();
        Host.get().showForm(top instanceof FormView ? (FormView) top : null, p);
    }

    private void list(String rest) {
        String[] words = rest.split("\\s+", 2);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(words[0]);
        p.setStatus(OperationStatus.VIEW);
        p.setCustomParams(params(words.length > 1 ? words[1] : ""));
        Host.get().showForm(null, p);
    }

    /** key=value pairs; a value may be JSON with spaces. true/false and integers (12, or 12L for a Long) are typed. */
    static Map<String, Object> params(String text) {
        Map<String, Object> params = new LinkedHashMap<>();
        int i = 0;
        while (i < text.length()) {
            int eq = text.indexOf('=', i);
            String key = text.substring(i, eq).trim();
            int end = eq + 1;
            int depth = 0;
            while (end < text.length() && (depth > 0 || !Character.isWhitespace(text.charAt(end)))) {
                char c = text.charAt(end);
                depth += c == '{' || c == '[' ? 1 : (c == '}' || c == ']' ? -1 : 0);
                end++;
            }
            String value = text.substring(eq + 1, end);
            if (key.endsWith(":")) {
                params.put(key.substring(0, key.length() - 1), JSON.parse(value));
            } else {
                params.put(key, typed(value));
            }
            i = end;
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
        }
        return params;
    }

    private static Object typed(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf(value);
        }
        if (value.matches("-?\\d{1,9}")) {
            return Integer.valueOf(value);
        }
        if (value.matches("-?\\d{1,18}L")) {
            return Long.valueOf(value.substring(0, value.length() - 1));
        }
        return value;
    }

    /** Whether the user can reach a control: a hidden or disabled one is logged and left alone. */
    private boolean usable(String key) {
        FormView view = current();
        if (Boolean.FALSE.equals(view.getVisibleStates().get(key)) || Boolean.FALSE.equals(view.getEnableStates().get(key))) {
            view.log(key + " is " + (Boolean.FALSE.equals(view.getVisibleStates().get(key)) ? "hidden" : "disabled"));
            return false;
        }
        return true;
    }

    private void set(String target, String value) {
        FormView view = current();
        Object v = value.isEmpty() ? null : value;
        int open = target.indexOf('[');
        if (open > 0) {
            String entry = target.substring(0, open);
            int row = Integer.parseInt(target.substring(open + 1, target.indexOf(']')));
            while (view.getModel().getEntryRowCount(entry) <= row) {
                view.getModel().createNewEntryRow(entry);
            }
            view.getModel().setEntryCurrentRowIndex(entry, row);
            view.getModel().setValue(target.substring(target.indexOf("].") + 2), v, row);
        } else if (usable(target)) {
            view.getModel().setValue(target, v);
        }
    }

    private void tree(TreeView tree, String action, String nodeId) {
        switch (action) {
            case "click":
                tree.clickNode(nodeId);
                break;
            case "dblclick":
                tree.doubleClickNode(nodeId);
                break;
            case "expand":
                tree.expandNode(nodeId);
                break;
            case "check":
            case "uncheck":
                tree.checkNode(nodeId, "check".equals(action));
                break;
            default:
                throw new IllegalArgumentException("tree " + action);
        }
    }

    private void f7(String target) {
        FormView view = current();
        if (view instanceof ListView) {
            ((ListView) view).filterF7(target);
            return;
        }
        int open = target.indexOf('[');
        int row = open > 0 ? Integer.parseInt(target.substring(open + 1, target.indexOf(']'))) : -1;
        String field = open > 0 ? target.substring(target.indexOf("].") + 2) : target;
        if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(target.substring(0, open), row);
        }
        BasedataEdit edit = view.getControl(field);
        ListShowParameter p = edit.openPicker(row);
        if (p != null) {
            pickers.put(p, new Object[]{field, row});
            Host.get().showForm(view, p);
        }
    }

    private void returnData(Object json) {
        Object top = Host.get().top();
        if (top instanceof FormView) {
            ((FormView) top).returnDataToParent(json);
            ((FormView) top).close();
            return;
        }
        FormShowParameter p = (FormShowParameter) top;
        FormView opener = Host.get().opener(top);
        Object data = json;
        if (p instanceof ListShowParameter && json instanceof JSONArray) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object item : (JSONArray) json) {
                ListSelectedRow row = new ListSelectedRow();
                if (item instanceof JSONObject) {
                    JSONObject o = (JSONObject) item;
                    row.setPrimaryKeyValue(Store.normId(o.get("pk")));
                    row.setNumber(o.getString("number"));
                    row.setName(o.getString("name"));
                } else {
                    row.setPrimaryKeyValue(Store.normId(item));
                }
                rows.add(row);
            }
            data = rows;
        }
        Log.add(opener, p.getFormId() + " closed with " + Log.json(json));
        Host.get().closed(top);
        Object[] picker = pickers.remove(p);
        if (picker != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
            if (rows != null) { // a picker closed without a choice leaves the field as it was
                opener.getModel().setValue((String) picker[0], rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue(), (Integer) picker[1]);
            }
            return;
        }
        opener.childClosed(p.getCloseCallBack(), data);
    }

    private void show() {
        FormView view = current();
        view.log("model " + Log.json(plain(view.getModel().getDataEntity())));
        view.log("pageCache " + Log.json(view.getPageCache().getAll()));
        view.log("visible " + view.getVisibleStates() + " enabled " + view.getEnableStates());
    }

    /** A row's values, a reference as its id and an entry as a list of its rows' values. */
    private static Map<String, Object> plain(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        row.values().forEach((k, v) -> values.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                : v instanceof List ? ((List<?>) v).stream().map(r -> plain((DynamicObject) r)).collect(java.util.stream.Collectors.toList()) : v));
        return values;
    }

    private void query(String[] args) {
        QFilter filter = args.length >= 4 ? new QFilter(args[1], args[2], args[3]) : null;
        for (DynamicObject row : Store.get().query(args[0], filter)) {
            out.add("  " + args[0] + " " + Log.json(plain(row)));
        }
    }
}
