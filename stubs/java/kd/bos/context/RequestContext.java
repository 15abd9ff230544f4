/* Stand-in for the form platform: the current user, org and language, which a runner script sets. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * All threads share this one context, while the platform's RequestContext.get() gives the
     * context of the calling thread.
     */
    private static RequestContext current = new RequestContext();
    private long userId = 1L;
    private long orgId = 100000L;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
