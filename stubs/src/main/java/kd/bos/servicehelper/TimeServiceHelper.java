// Stand-in for the host platform's time service: now, or the scenario's fixed "now".
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {
    private static Date fixedNow;

    private TimeServiceHelper() {
    }

    public static void setNow(Date now) {
        fixedNow = now;
    }

    public static Date now() {
        return fixedNow == null ? new Date() : new Date(fixedNow.getTime());
    }
}
