/*
 * Keeps one helpdesk id per thread; get gives null on a thread that never set one.
 */
package com.calvodex.mdh;

/**
 * The current thread's helpdesk, set by the caller that knows it.
 */
public class MDHThreadLocal {
    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdesk(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }
}
