/*
 * Stand-in host: the runner. It reads a script, one step a line, plays the user's and the
 * platform's part on the forms and prints what the user would see. Steps:
 *   user <id> | lang <zh_CN|en_US> | org <id>
 *   data <entity> <json object or array>     stores rows
 *   sql <statement>                          runs on the stand-in database
 *   ext <point> <class>                      registers an extension, as a customer would
 *   open <formId> [status=addnew|edit|view] [pk=<id>] [key=value ...]   custom parameters
 *   set <field> <value> | set <entry>[<row>].<field> <value>
 *   op <operation> | confirm yes|no|ok|cancel
 *   click <control> | item <toolbar> <item> | tree <control> click|dblclick|check|uncheck <nodeId>
 *   f7 <field>                               opens a reference field's picker
 *   return <json>                            closes the last child form with this data
 *   close | show | query <entity> [<field> <op> <value>]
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
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.lang.Lang;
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
                control(args[0]).click();
                break;
            case "item":
                ((Toolbar) control(args[0])).clickItem(args[1]);
                break;
            case "tree":
                tree((TreeView) control(args[0]), args[1], args[2]);
                break;
            case "op":
                current().invokeOperation(args[0]);
                break;
            case "confirm":
                current().answerConfirm("yes".equals(args[0]) ? MessageBoxResult.Yes
                        : "ok".equals(args[0]) ? MessageBoxResult.OK : "no".equals(args[0]) ? MessageBoxResult.No : MessageBoxResult.Cancel);
                break;
            case "f7":
                f7(args[0]);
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
            st.execute(statement);
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private void open(String rest) {
        String[] words = rest.split("\\s+", 2);
        Map<String, Object> params = params(words.length > 1 ? words[1] : "");
        Object pk = params.remove("pk");
        Object status = params.remove("status");
        FormShowParameter p = pk != null ? new BillShowParameter() : new FormShowParameter();
        if (pk != null) {
            ((BillShowParameter) p).setPkId(pk);
        }
        p.setFormId(words[0]);
        p.setStatus(status == null ? (pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT)
                : OperationStatus.valueOf(status.toString().toUpperCase()));
        p.setCustomParams(params);
        Host.get().showForm(null, p);
    }

    /** key=value pairs; a value may be JSON with spaces. true/false and integers are typed. */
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
            params.put(key, typed(text.substring(eq + 1, end)));
            i = end;
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
        }
        return params;
    }

    private static Object typed(String value) {
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf(value);
        }
        if (value.matches("-?\\d{1,9}")) {
            return Integer.valueOf(value);
        }
        return value;
    }

    private void set(String target, String value) {
        FormView view = current();
        Object v = value.isEmpty() ? null : value;
        int open = target.indexOf('[');
        if (open > 0) {
            String entry = target.substring(0, open);
            int row = Integer.parseInt(target.substring(open + 1, target.indexOf(']')));
            view.getModel().setEntryCurrentRowIndex(entry, row);
            view.getModel().setValue(target.substring(target.indexOf("].") + 2), v, row);
        } else {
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
                    row.setPrimaryKeyValue(o.get("pk"));
                    row.setNumber(o.getString("number"));
                    row.setName(o.getString("name"));
                } else {
                    row.setPrimaryKeyValue(item);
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
            opener.getModel().setValue((String) picker[0], rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue(), (Integer) picker[1]);
            return;
        }
        opener.childClosed(p.getCloseCallBack(), data);
    }

    private void show() {
        FormView view = current();
        Map<String, Object> values = new LinkedHashMap<>();
        view.getModel().getDataEntity().values().forEach((k, v) -> values.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        view.log("model " + Log.json(values));
        view.log("pageCache " + Log.json(view.getPageCache().getAll()));
        view.log("visible " + view.getVisibleStates() + " enabled " + view.getEnableStates());
    }

    private void query(String[] args) {
        QFilter filter = args.length >= 4 ? new QFilter(args[1], args[2], args[3]) : null;
        for (DynamicObject row : Store.get().query(args[0], filter)) {
            out.add("  " + args[0] + " " + Log.json(row.values()));
        }
    }
}
