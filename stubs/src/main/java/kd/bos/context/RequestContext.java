// Stand-in for the host platform's request context (current user), written for this build.
package kd.bos.context;

/**
 * The current request: user and language, set by whoever plays the host (a test, the example).
 * One for the process, so that work handed to other threads sees it too.
 */
public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private long currUserId;
    private String userName;
    private String lang = "zh_CN";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext ctx) {
        current = ctx == null ? new RequestContext() : ctx;
    }

    /** Makes the given user the current one (the host's sign-in). */
    public static RequestContext signIn(long userId, String userName) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.userName = userName;
        set(ctx);
        return ctx;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
