/* Stand-in for the form platform: the session of the current user, holding the pages it has open. */
package kd.bos.mvc;

import java.util.ArrayList;

import kd.bos.form.IFormView;
import kd.bos.runner.Host;
import kd.bos.runner.PageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Forgets what the session holds for a page: its page cache. */
    public void remove(String pageId) {
        IFormView view = Host.get().findView(pageId);
        if (view != null && view.getPageCache() instanceof PageCache) {
            PageCache cache = (PageCache) view.getPageCache();
            new ArrayList<>(cache.getAll().keySet()).forEach(cache::remove);
        }
    }
}
