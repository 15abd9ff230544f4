/* Stand-in for the form platform: the margins of a control's style. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private final Map<String, String> sides = new LinkedHashMap<>();

    public void setLeft(String left) {
        sides.put("l", left);
    }

    public void setRight(String right) {
        sides.put("r", right);
    }

    public void setBottom(String bottom) {
        sides.put("b", bottom);
    }

    public Map<String, String> getSides() {
        return sides;
    }
}
