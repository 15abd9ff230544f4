/* Stand-in for the form platform: the page cache of a page found by its page id, as another page reaches it. */
package kd.bos.mvc.cache;

import kd.bos.runner.Host;

public class PageCache extends kd.bos.runner.PageCache {
    public PageCache(String pageId, boolean local) {
        super((kd.bos.runner.PageCache) Host.get().findView(pageId).getPageCache());
    }
}
