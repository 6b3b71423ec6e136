/*
 * Reports the platform this build targets as the fixed string "neoforge", with no runtime
 * detection.
 */
package architectury_inject_cobblemonbetternpc_common_b74d9dccf090492fa474aeca06d24466_ed14c45c5facd070a9dc3ea29c21f9629f688e6229f681950dfc1f33b5bae44dcobblemonbetternpccommon100devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
