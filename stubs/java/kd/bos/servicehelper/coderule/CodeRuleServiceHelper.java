/*
 * Stand-in for the form platform: code rules, stored rows of bos_coderule (bizobject, prefix,
 * seqlength, ismodifiable, serial). readNumber by entity gives the prefix and the next sequence of
 * the entity's stored rows; getNumber draws from the rule's counter (serial).
 */
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class CodeRuleServiceHelper {
    /** The number the entity's code rule gives next, or null when it has no rule. */
    public static String readNumber(String entity, DynamicObject data, String orgId) {
        List<DynamicObject> rules = Store.get().query("bos_coderule", new QFilter("bizobject", "=", entity));
        if (rules.isEmpty()) {
            return null;
        }
        int seq = Store.get().query(entity).size() + 1;
        return rules.get(0).getString("prefix") + String.format("%0" + Math.max(1, rules.get(0).getInt("seqlength")) + "d", seq);
    }
    /** The entity's code rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        List<DynamicObject> rules = Store.get().query("bos_coderule", new QFilter("bizobject", "=", entity));
        return rules.isEmpty() ? null : new CodeRuleInfo(rules.get(0).getPkValue(), rules.get(0).getBoolean("ismodifiable"));
    }

    /** Draws the rule's next number: its stored counter (serial) moves on by one. Null without a rule. */
    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        if (rule == null) {
            return null;
        }
        DynamicObject row = Store.get().find("bos_coderule", rule.getId());
        row.set("serial", row.getLong("serial") + 1);
        Store.get().save(row);
        return format(row, row.getLong("serial"));
    }

    /** The number the rule would give next, without drawing it. Null without a rule. */
    public static String readNumber(CodeRuleInfo rule, DynamicObject data) {
        if (rule == null) {
            return null;
        }
        DynamicObject row = Store.get().find("bos_coderule", rule.getId());
        return format(row, row.getLong("serial") + 1);
    }

    private static String format(DynamicObject rule, long seq) {
        return rule.getString("prefix") + String.format("%0" + Math.max(1, rule.getInt("seqlength")) + "d", seq);
    }
}
