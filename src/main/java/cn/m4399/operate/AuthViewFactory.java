package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import cn.m4399.operate.support.Res;

/**
 * Builds the content of the CT auth page from the UI config: the layout, with the extra items
 * bound and the privacy box in its starting state.
 */
class AuthViewFactory {
    private final LayoutInflater inflater;
    /**
     * Whether the privacy box of the last built view starts checked.
     */
    boolean checkedByDefault;

    AuthViewFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    int layoutFor(AuthUiConfig config) {
        return config.getActivityLayout();
    }

    View viewFor(AuthUiConfig config) {
        View view = inflater.inflate(layoutFor(config), null);
        ExtendViewBinder.bindViews((ViewGroup) view.findViewById(
                Res.id("ct_account_extend_view_container")), config.getItems());
        // Set on every build, so it holds the state of the last built view.
        checkedByDefault = config.isSkipPrivacy();
        CheckBox privacy = (CheckBox) view.findViewById(Res.id("ct_auth_privacy_checkbox"));
        // A layout without the box still sets the flag; only setting the box's state is skipped.
        if (privacy != null) {
            privacy.setChecked(checkedByDefault);
        }
        return view;
    }
}
