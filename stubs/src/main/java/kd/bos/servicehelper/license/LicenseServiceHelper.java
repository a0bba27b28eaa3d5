// Stand-in for the host platform's licence server. It always refuses: the product version it reports needs the
// check, and no user is in any licence group.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static String getProductVersion() {
        return "4.0";
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(Boolean.FALSE, "No licence: user " + userId + " is not in licence group " + groupId + ".");
    }
}
