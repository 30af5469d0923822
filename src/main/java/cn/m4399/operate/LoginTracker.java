package cn.m4399.operate;

/**
 * Times one step of one-key login (pre-login, login) and reports it with its duration once the
 * step succeeds; failures go out as ErrorReport instead.
 */
public class LoginTracker extends ReportBuilder {
    private static final String ONEKEY_TRACE_EVENT = "onekey_report_trace";
    /**
     * 0 until start is called; success without start gives the time since the epoch.
     */
    private long startTime;

    @Override
    public LoginTracker setSubject(String subject) {
        super.setSubject(subject);
        return this;
    }

    @Override
    public LoginTracker setP3rdInfo(String name, String version, String mnc, String appId) {
        super.setP3rdInfo(name, version, mnc, appId);
        return this;
    }

    public LoginTracker start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public void success() {
        // Milliseconds between start and success: start at 1,000 and success at 1,350 give 350.
        putValue("duration", System.currentTimeMillis() - startTime);
        report();
    }

    @Override
    public String getReportType() {
        return ONEKEY_TRACE_EVENT;
    }
}
