// Stand-in of the platform's request context: the current user and org of this JVM, set by the
// host, the example or a test.
package kd.bos.context;

public class RequestContext {
    /**
     * A single instance is shared by every thread, unlike the platform's context, which is bound
     * to the current thread.
     */
    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
