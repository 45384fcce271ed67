// Stand-in for the platform's licence service. It refuses every check, always: there is no key,
// setting or start that makes it grant one.
package kd.bos.stub;

public class LicenseService {

    /**
     * The refusal message of the check of that licence group for that feature (a form, entity or
     * function), or null when granted; this stand-in never grants.
     */
    public static String check(String licenseGroup, String feature) {
        return String.format("未获得许可（%1$s），无法使用“%2$s”。", licenseGroup, feature);
    }
}
