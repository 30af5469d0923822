package cn.com.chinatelecom.account.api.util;

/**
 * Stand-in for the China Telecom one-key login SDK's server addresses: only the event report url.
 */
public final class ServerConfig {
    private static final String REPORT_URL = "https://ct.api.example/report";

    private ServerConfig() {
    }

    public static String getReportUrl() {
        return REPORT_URL;
    }
}
