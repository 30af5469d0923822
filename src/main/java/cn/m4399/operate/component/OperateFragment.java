package cn.m4399.operate.component;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

/**
 * The base fragment to be easier to fetch user data.
 */
public abstract class OperateFragment extends AbsFullScreenFragment {

    /**
     * Final so subclasses cannot swap the source; every call goes through the ProviderHub
     * singleton.
     */
    protected final ProviderHub getProvider() {
        return ProviderHub.getInstance();
    }

    /**
     * Not cached; each call asks the hub again, so current user data is returned.
     */
    protected final UserModel getUserModel() {
        return getProvider().getUserModel();
    }
}
