package kd.hr.hrcs.bussiness.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Description:角色权限页面的公共代码
 */
public class PermRoleDuplicateCodeUtil {

    /** Cache key of the permission item id to number map that the function tree keeps. */
    private static final String PERM_ITEM_ID_NUM_MAP = "pgCache_PermItemIdNumMap";

    /** The cached permission item id to number map, or an empty one. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getPermItemInfoMap(PermPageCacheUtil permPageCacheUtil) {
        String json = permPageCacheUtil.get(PERM_ITEM_ID_NUM_MAP);
        return HRStringUtils.isEmpty(json) ? new HashMap<>(16) : SerializationUtils.fromJsonString(json, Map.class);
    }

    /**
     * Orders child nodes (node id to name) for adding: permission items by their number, other
     * nodes by name.
     */
    public static List<Map.Entry<String, String>> sortForAddNodes(List<Map.Entry<String, String>> nodes,
            PermPageCacheUtil permPageCacheUtil) {
        Map<String, String> permItemNumbers = getPermItemInfoMap(permPageCacheUtil);
        Collator collator = Collator.getInstance(Locale.CHINA);
        List<Map.Entry<String, String>> sorted = new ArrayList<>(nodes);
        sorted.sort(Comparator.comparing(entry -> sortKey(entry, permItemNumbers), collator));
        return sorted;
    }

    private static String sortKey(Map.Entry<String, String> node, Map<String, String> permItemNumbers) {
        String id = node.getKey();
        if (id.endsWith("#permItem")) {
            String number = permItemNumbers.get(id.substring(id.indexOf('|') + 1, id.indexOf('@')));
            if (number != null) {
                return number;
            }
        }
        return node.getValue() == null ? "" : node.getValue();
    }

    /** A yes to leaving a changed page (continue_close) closes it without asking again. */
    public static void confirmCallBack(MessageBoxClosedEvent event, IFormView view) {
        if ("continue_close".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            view.getModel().setDataChanged(false);
            view.close();
        }
    }
}
