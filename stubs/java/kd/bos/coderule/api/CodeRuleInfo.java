/* Stand-in for the form platform: a code rule, read from its stored bos_coderule row. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final Object id;
    private final boolean modifiable;

    public CodeRuleInfo(Object id, boolean modifiable) {
        this.id = id;
        this.modifiable = modifiable;
    }

    public Object getId() {
        return id;
    }

    /** Whether a number the rule gave may be edited by hand. */
    public boolean getIsModifiable() {
        return modifiable;
    }
}
