/*
 * Holds the string fields of a payment request for a DigestProvider subclass, each starting from a
 * non-null default. Most setters turn null into the empty string through valueOrEmpty, so those
 * fields are never null. setSdkVersion, setUserToken and setClientIp store their argument as
 * given. The notify URL, return URL and extra info are percent-encoded when set and kept in
 * encoded form, so an already encoded value would be encoded twice.
 */
package cn.m4399.operate;

import java.net.URLEncoder;

public abstract class PayRequest2 extends DigestProvider {
    protected String orderNo = "";
    protected String productName = "";
    protected String subject = "";
    protected String buyerId = "";
    protected String amount = "";
    protected String currency = "";
    protected String notifyUrl = "";
    protected String returnUrl = "";
    protected String extraInfo = "";
    /**
     * Defaults sent when no setter runs: pay type "0" and protocol version "1.0".
     */
    protected String payType = "0";
    protected String protocolVersion = "1.0";
    protected String signType = "";
    protected String timestamp = "";
    protected String sign = "";
    protected String channel = "";
    protected String callbackUrl = "";
    protected String memo = "";
    protected String expire = "";
    protected String nonce = "";
    protected String attach = "";
    /**
     * No setter exists for this field, so it stays "001" unless a subclass assigns it.
     */
    protected String bizCode = "001";
    protected String sdkVersion = "";
    protected String userToken = "";
    protected String clientIp = "";

    @Override
    public String getSecret() {
        // The subject doubles as the digest secret, so setSubject also changes the secret.
        return subject;
    }

    public void setSdkVersion(String ver) {
        this.sdkVersion = ver;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = valueOrEmpty(orderNo);
    }

    public void setProductName(String productName) {
        this.productName = valueOrEmpty(productName);
    }

    public void setSubject(String subject) {
        this.subject = valueOrEmpty(subject);
    }

    public void setAmount(String amount) {
        this.amount = valueOrEmpty(amount);
    }

    public void setCurrency(String currency) {
        this.currency = valueOrEmpty(currency);
    }

    public void setNotifyUrl(String notifyUrl) {
        // The one-argument URLEncoder.encode uses the platform default charset; spaces become "+"
        // and "/" becomes "%2F".
        this.notifyUrl = URLEncoder.encode(valueOrEmpty(notifyUrl));
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = URLEncoder.encode(valueOrEmpty(returnUrl));
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = URLEncoder.encode(valueOrEmpty(extraInfo));
    }

    public void setPayType(String payType) {
        this.payType = valueOrEmpty(payType);
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = valueOrEmpty(protocolVersion);
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = valueOrEmpty(timestamp);
    }

    public void setSign(String sign) {
        this.sign = valueOrEmpty(sign);
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = valueOrEmpty(callbackUrl);
    }

    public void setMemo(String memo) {
        this.memo = valueOrEmpty(memo);
    }

    public void setExpire(String expire) {
        this.expire = valueOrEmpty(expire);
    }

    public void setNonce(String nonce) {
        this.nonce = valueOrEmpty(nonce);
    }

    public void setAttach(String attach) {
        this.attach = valueOrEmpty(attach);
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    protected final String valueOrEmpty(String param) {
        // Null maps to ""; any other value, empty included, passes through unchanged.
        return param == null ? "" : param;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }
}
