/* Stand-in for the form platform: the session of the current user, holding the pages it has open. */
package kd.bos.mvc;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /**
     * Forgets a page in the session. A page that stays open keeps its page cache; what a page holds
     * goes when it closes (FormView.closeClient).
     */
    public void remove(String pageId) {
    }
}
