package cn.m4399.operate;

/**
 * The activation codes (CDK) of an early-access game.
 */
public class EaActivationController {
    /**
     * A code is 6 to 32 letters and digits.
     */
    private static final String CDK_PATTERN = "[A-Za-z0-9]{6,32}";

    public static boolean isValidCdkFormat(String cdk) {
        // Surrounding spaces are trimmed before matching; null is invalid.
        return null != cdk && cdk.trim().matches(CDK_PATTERN);
    }
}
