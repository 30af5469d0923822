package cn.m4399.operate;

/**
 * An init listener for games that only need to know that init has ended: account switches and
 * logouts are ignored.
 */
public abstract class InitCallback implements OperateCenter.OnInitGlobalListener {
    /**
     * Does nothing; override it to handle account switches.
     */
    @Override
    public void onSwitchUserAccountFinished(boolean success, User account) {
    }

    @Override
    public void onUserAccountLogout(boolean fromUserCenter) {
    }
}
