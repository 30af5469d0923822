package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.OnekeyAccountBase;

/**
 * 一键登录获取的账号实体
 */
public final class OnekeyAccountInfo extends OnekeyAccountBase {

    /**
     * Copies the account and its four carrier fields into a new object through the getters of the
     * source.
     */
    public static OnekeyAccountInfo copyOf(OnekeyAccountBase other) {
        OnekeyAccountInfo info = new OnekeyAccountInfo();
        info.uid = other.getUid();
        info.accessToken = other.getAccessToken();
        info.refreshToken = other.getRefreshToken();
        info.register = other.isRegister();
        info.phoneNumber = other.getPhoneNumber();
        info.protocolText = other.getProtocolText();
        info.operatorName = other.getOperatorName();
        info.available = other.isAvailable();
        return info;
    }

    /**
     * @return 移动/联通/电信
     */
    @Override
    public String getOperatorName() {
        return operatorName;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    /**
     * @return phone number
     */
    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * 获取预取号返回的运营商协议文案
     *
     * @return 运营商协议描述
     */
    @Override
    public String getProtocolText() {
        return protocolText;
    }
}
