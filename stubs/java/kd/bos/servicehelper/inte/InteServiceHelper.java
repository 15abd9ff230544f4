/* Stand-in for the form platform: the languages enabled on this system, stored rows of inte_enabledlang. */
package kd.bos.servicehelper.inte;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.QueryServiceHelper;

public class InteServiceHelper {
    public static List<EnabledLang> getMultiLangEnabledLang() {
        return QueryServiceHelper.query("inte_enabledlang", "number,name", null).stream()
                .map(row -> new EnabledLang(row.getString("number"), row.getString("name")))
                .collect(Collectors.toList());
    }
}
