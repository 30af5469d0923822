/*
 * Shows the outcome screen of a recharge, with its layout and behaviour delegated to a
 * PayStatusBase strategy. isStateValid reads the refresh flag from the arguments and picks the
 * strategy, and getLayoutId and initViews use it afterwards. When refresh is requested and the
 * strategy can inquire, onResume starts an inquiry with this fragment as the callback. onComplete
 * then swaps in a fresh instance, and closing the activity ends the recharge in PayManager.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.SimpleCallback;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

public class PayStatusFragment extends OperateFragment implements SimpleCallback {
    public static final String NEED_REFRESH_KEY = "PayStatusFragment.KEY_NEED_REFRESH";

    private boolean needRefresh;
    /**
     * Null until isStateValid runs, so getLayoutId, initViews and onResume depend on that call
     * happening first.
     */
    PayStatusBase strategy;

    @Override
    protected int getLayoutId() {
        return strategy.statusCode;
    }

    @Override
    public boolean onBackPressed() {
        // Back always closes the whole activity instead of popping back through fragments.
        finishActivity2();
        return true;
    }

    @Override
    public void onActivityFinish() {
        PayManager.getInstance().finishRecharge();
    }

    @Override
    protected boolean isStateValid() {
        // A broken pay state rejects the fragment before any strategy is chosen.
        if (PayManager.getInstance().isStateBroken()) {
            return false;
        }

        Bundle params = getArguments();
        if (params != null) {
            needRefresh = params.getBoolean(NEED_REFRESH_KEY, false);
        } else {
            needRefresh = false;
        }

        // The refresh flag decides which strategy is used, and that strategy supplies the layout
        // through statusCode.
        strategy = PayStatusFactory.pickFragment(needRefresh);

        return super.isStateValid();
    }

    @Override
    protected void initViews() {
        strategy.show((AbsActivity) getActivity(), contentView, this);
    }

    @Override
    public void onComplete() {
        // The replacement is built without arguments, so its needRefresh is false and its onResume
        // starts no further inquiry.
        FragmentActivity activity = (AbsActivity) getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(Res.id("m4399_ope_fragment_container"), new PayStatusFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the view built earlier instead of inflating again when the fragment is
        // recreated.
        return contentView == null ? super.onCreateView(inflater, container, savedInstanceState) : contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh && strategy instanceof PayStatusFactory.InquiryFragment) {
            ((PayStatusFactory.InquiryFragment) strategy).startInquiry(getActivity(), this);
        }
    }
}
