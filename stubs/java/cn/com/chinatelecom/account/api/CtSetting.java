package cn.com.chinatelecom.account.api;

/**
 * Stand-in for the China Telecom one-key login SDK's request timeouts, in milliseconds (see
 * CtAuth). The stand-in answers at once, so they are only kept.
 */
public class CtSetting {
    final int connectTimeout;
    final int readTimeout;
    final int totalTimeout;

    public CtSetting(int connectTimeout, int readTimeout, int totalTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
