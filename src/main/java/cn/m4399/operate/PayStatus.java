/*
 * Maps a payment result code to display resources: a subject string, an icon, a color and a
 * history label, taken from a fixed table indexed by code. The setters return this so detail text
 * and tips can be chained. sourceCode can hold a code apart from the table code when
 * setTipWithCode supplies one. getInquiryUrl returns an explicitly set URL first, and otherwise
 * builds one from the pay API address and the current order's pay id.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.Res;

import java.util.Locale;

public class PayStatus {
    /**
     * 0xb is 11, which lies outside the table, so a PayStatus built with it shows the failed row.
     */
    public static final int DEFAULT_TYPE = 0xb;

    /**
     * Each row holds, in order, a subject string, an icon drawable, a color and a history label
     * string; setCode reads them by position.
     */
    private static final int[] successResources = new int[]{
            Res.string("m4399_ope_pay_status_success_subject"),
            Res.drawable("m4399_ope_pay_status_success"),
            Res.color("m4399_color_primary"),
            Res.string("m4399_ope_pay_history_status_success"),
    };
    /**
     * The row index equals the status code for 0 to 4; code 41 also maps to the success row.
     */
    private static final int[][] statusTable = new int[][]{
            // 0
            successResources,
            // 1
            {
                    Res.string("m4399_ope_pay_status_cancelled_subject"),
                    Res.drawable("m4399_ope_pay_status_failed"),
                    Res.color("m4399_ope_pay_status_failed_color"),
                    Res.string("m4399_ope_pay_history_status_unfinished"),
            },
            // 2
            {
                    Res.string("m4399_ope_pay_status_processing_subject"),
                    Res.drawable("m4399_ope_pay_status_processing"),
                    Res.color("m4399_ope_pay_status_processing_color"),
                    Res.string("m4399_ope_pay_history_status_unfinished"),
            },
            // 3
            {
                    Res.string("m4399_ope_pay_status_failed_subject"),
                    Res.drawable("m4399_ope_pay_status_failed"),
                    Res.color("m4399_ope_pay_status_failed_color"),
                    Res.string("m4399_ope_pay_history_status_failed"),
            },
            // 4
            {
                    Res.string("m4399_ope_pay_status_timeout_subject"),
                    Res.drawable("m4399_ope_pay_status_failed"),
                    Res.color("m4399_ope_pay_status_failed_color"),
                    Res.string("m4399_ope_pay_history_status_unfinished"),
            }
    };

    /**
     * Table code as given; isSuccess counts only 0 and 2.
     */
    public int code;
    /**
     * setCode resets it to code; setTipWithCode then overrides it without changing the row used.
     */
    public int sourceCode;
    public String subject;
    public String details;
    public String tip;
    public int icon;
    public int color;
    public int historyTipRes;
    private String inquiryUrl;

    public PayStatus(int code) {
        setCode(code);
    }

    /**
     * Worked cases: 41 picks the success row, but code stays 41, so isSuccess is false; -1 or 7
     * fall to row 3, the failed row.
     */
    public PayStatus setCode(int code) {
        this.code = code;
        sourceCode = code;
        int[] res;
        if (code == 41) {
            res = successResources;
        } else {
            // unknown codes fall back to the "failed" entry
            res = code <= -1 || code >= statusTable.length ? statusTable[3] : statusTable[code];
        }
        subject = Res.getString(res[0]);
        icon = res[1];
        color = res[2];
        historyTipRes = res[3];
        return this;
    }

    /**
     * detailsRes is a string resource id, resolved to text at once.
     */
    public PayStatus setDetailsRes(int detailsRes) {
        this.details = Res.getString(detailsRes);
        return this;
    }

    public PayStatus setTip(String tip) {
        this.tip = tip;
        return this;
    }

    @Override
    public String toString() {
        return "PayStatus{" +
                "code=" + code +
                ", subject='" + subject + '\'' +
                ", details='" + details + '\'' +
                ", tip='" + tip + '\'' +
                ", icon=" + icon +
                ", color=" + color +
                ", inquiryUrl='" + inquiryUrl + '\'' +
                '}';
    }

    public void setInquiryUrl(String inquiryUrl) {
        this.inquiryUrl = inquiryUrl;
    }

    public PayStatus setTipRes(int tipRes) {
        this.tip = Res.getString(tipRes);
        return this;
    }

    public boolean isSuccess() {
        return code == 0 || code == 2;
    }

    public PayStatus setDetails(String details) {
        this.details = details;
        return this;
    }

    public PayStatus setTipWithCode(int tipRes, int sourceCode) {
        this.tip = Res.getString(tipRes);
        this.sourceCode = sourceCode;
        return this;
    }

    /**
     * The fallback has the form <payApi>?ac=display&porder=<payId>. It is built on each call, so
     * PayManager must have a current pay order.
     */
    public String getInquiryUrl() {
        if (!TextUtils.isEmpty(inquiryUrl)) {
            return inquiryUrl;
        }
        String inquiryUrl = PayApiConfig.payApi;
        String order = PayManager.getInstance().getPayOrder().getPayId();
        return String.format(Locale.US, "%s?ac=display&porder=%s", inquiryUrl, order);
    }
}
