/*
 * Stand-in for the form platform: the checks of the query data-source designer page, on its
 * model: entity aliases (mainentityalias and queryentityentry.entityalias), brackets of the
 * entities' filters (queryentityentry.filter), fields (queryfieldentry: fieldentityalias, fieldname),
 * plug-in classes (pluginentry.pluginname) and the number. Each returns its problems as messages.
 */
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;

public class QueryDynSourceValid {
    public static List<String> entityAliasChecker(IDataModel model) {
        List<String> res = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<String> aliases = new ArrayList<>();
        aliases.add((String) model.getValue("mainentityalias"));
        for (DynamicObject row : model.getEntryEntity("queryentityentry")) {
            aliases.add(row.getString("entityalias"));
        }
        for (String alias : aliases) {
            if (alias == null || alias.isBlank()) {
                res.add("An entity has no alias.");
            } else if (!seen.add(alias)) {
                res.add("Entity alias " + alias + " is used twice.");
            }
        }
        return res;
    }

    public static List<String> checkAllEntityBrackets(IDataModel model) {
        List<String> res = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("queryentityentry")) {
            String filter = row.getString("filter");
            int depth = 0;
            for (char c : (filter == null ? "" : filter).toCharArray()) {
                depth += c == '(' ? 1 : (c == ')' ? -1 : 0);
                if (depth < 0) {
                    break;
                }
            }
            if (depth != 0) {
                res.add("The brackets of the filter of entity " + row.getString("entityalias") + " do not match.");
            }
        }
        return res;
    }

    public static List<String> checkEntityFields(IDataModel model) {
        List<String> res = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("queryfieldentry")) {
            String alias = row.getString("fieldentityalias");
            String entity = alias != null && alias.equals(model.getValue("mainentityalias")) && model.getValue("mainentityname") != null
                    ? ((DynamicObject) model.getValue("mainentityname")).getString("number") : null;
            for (DynamicObject e : model.getEntryEntity("queryentityentry")) {
                if (alias != null && alias.equals(e.getString("entityalias"))) {
                    entity = e.getString("entitynumber");
                }
            }
            String field = row.getString("fieldname");
            if (entity == null || EntityMetadataCache.getDataEntityType(entity).getProperty(field) == null) {
                res.add("Field " + alias + "." + field + " does not exist.");
            }
        }
        return res;
    }

    public static List<String> pluginChecker(IDataModel model) {
        List<String> res = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("pluginentry")) {
            String name = row.getString("pluginname");
            try {
                Class.forName(name);
            } catch (ClassNotFoundException | RuntimeException e) {
                res.add("Plug-in " + name + " does not exist.");
            }
        }
        return res;
    }

    public static List<String> numberChecker(String number, IDataModel model) {
        List<String> res = new ArrayList<>();
        if (number == null || !number.matches("[A-Za-z][A-Za-z0-9_]*")) {
            res.add("The number must start with a letter and hold only letters, digits and _.");
        }
        return res;
    }
}
