/* Stand-in host: the log of everything the views show the user; the runner prints it after each step. */
package kd.bos.runner;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.IFormView;

public final class Log {
    private static final List<String> LINES = new ArrayList<>();

    private Log() {
    }

    public static synchronized void add(IFormView view, String text) {
        String form = view == null ? "host" : ((FormView) view).getFormId();
        LINES.add(form + ": " + text.replace("\n", "\n      "));
    }

    public static synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }

    public static String json(Object value) {
        return JSON.toJSONString(value, SerializerFeature.MapSortField, SerializerFeature.SortField,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
    }
}
