/* Stand-in host: a form's page cache, kept in memory for as long as the form is open. */
package kd.bos.runner;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values;

    public PageCache() {
        this(new LinkedHashMap<>());
    }

    /** A page cache over the values of another page's cache. */
    protected PageCache(PageCache other) {
        this(other.values);
    }

    private PageCache(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }

    @Override
    public void saveChanges() {
    }
}
