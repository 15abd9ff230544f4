/* Stand-in for the form platform: helpers of the platform's permission forms. */
package kd.bos.permission.formplugin.util;

import kd.bos.form.IFormView;
import kd.bos.runner.FormView;
import kd.bos.runner.Store;

public class PermFormCommonUtil {
    /** Whether the tenant has a single organization. */
    public static boolean isSingleOrg() {
        return Store.get().query("bos_org").size() <= 1;
    }

    /** Closes the form on the client, with no further close check. */
    public static void closeClientForm(IFormView view) {
        ((FormView) view).closeClient();
    }
}
