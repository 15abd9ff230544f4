/* Stand-in for the form platform: the page cache of a page found by its page id, as another page reaches it. */
package kd.bos.mvc.cache;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.runner.Host;

public class PageCache implements IPageCache {
    private final IPageCache cache;

    public PageCache(String pageId, boolean local) {
        this.cache = Host.get().findView(pageId).getPageCache();
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public void put(Map<String, String> map) {
        cache.put(map);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return cache.getAll();
    }

    @Override
    public void saveChanges() {
    }
}
