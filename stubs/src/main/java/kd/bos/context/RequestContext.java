// Stand-in for the host platform's request context: the scenario's user and org.
package kd.bos.context;

public class RequestContext {
    /**
     * One static context for all threads here, while the host keeps one per thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void reset(long userId, long orgId) {
        current = new RequestContext();
        current.currUserId = userId;
        current.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }
}
