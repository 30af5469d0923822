/*
 * One-tap login screen for the carrier held by OneKeyMain. It shows the masked phone number, the
 * brand and the privacy text, and reports the user's choice to the carrier's login listener.
 * onCreate must call readIntent first, because the layout, session and listener all come from the
 * carrier's UnicomAccount. A login tap needs the privacy checkbox ticked or agreement in a
 * PrivacyPromptDialog. finishWithResult resets the button, notifies the listener and decides
 * whether to close.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyMain;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.LinkText;
import cn.m4399.operate.PreLoginStatus3;
import cn.m4399.operate.PrivacySpanBuilder;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.ExtendViewBinder;

public class CuLoginActivity extends FragmentActivity {
    /**
     * Keys for the masked phone number and access code that UnicomAccount puts into the starting
     * intent.
     */
    static final String EXTRA_PHONE_NO = "UcLoginActivity.KEY_DESENSITISED_PHONE_NO";
    static final String EXTRA_ACCESS_CODE = "UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE";

    private static final int CODE_OK = 0;
    /**
     * Code sent when the user backs out; 80201 is the separate code for picking another login way.
     */
    private static final int CODE_CANCEL = 80200;

    private String phoneNo;
    private String accessCode;
    private AuthUiConfig uiConfig;
    private AlListener<String> loginListener;
    private PreLoginStatus3 loginSession;
    /**
     * Time of the last accepted login tap; taps within 2000 ms of it are ignored.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntent();

        setContentView(uiConfig.getActivityLayout());

        initViews();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent.getStringExtra(EXTRA_PHONE_NO);
            accessCode = intent.getStringExtra(EXTRA_ACCESS_CODE);
        }
        // An empty or absent extra falls back to the default masked-number string, so the phone
        // view is never blank.
        phoneNo = TextUtils.isEmpty(phoneNo)
                ? getString(Res.string("ct_account_label_desensitise_phone_no_default"))
                : phoneNo;

        // The cast assumes the current carrier is a UnicomAccount. Session, config and listener
        // are copied here once, so later reassignments on the carrier are not seen by this screen.
        UnicomAccount carrier = (UnicomAccount) OneKeyMain.getInstance().getCarrier();
        loginSession = carrier.getSession();
        uiConfig = carrier.getUiConfig();
        loginListener = carrier.getLoginListener();
    }

    private void initViews() {
        setClickListener(Res.id("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setClickListener(Res.id("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(new AlResult<Void>(80201, false,
                        Res.string("unicom_message_80201")));
            }
        });

        final ImageView logo = (ImageView) findViewById(Res.id("ct_account_app_logo"));
        // A non-zero getOrientation value is used as the logo drawable. Otherwise a logo already
        // set in the layout is kept, and only an empty view gets the current MNC's default logo.
        if (uiConfig.getOrientation() != 0) {
            logo.setImageResource(uiConfig.getOrientation());
        } else if (logo.getDrawable() == null) {
            logo.setImageResource(MNC.current().defaultAppLogo());
        }

        TextView phoneView = (TextView) findViewById(Res.id("ct_account_insensitive_phone"));
        phoneView.setText(phoneNo);

        initBrand();

        setClickListener(Res.id("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox privacyCheck = (CheckBox) findViewById(Res
                        .id("ct_auth_privacy_checkbox"));
                // The checkbox is read at tap time, so both its starting state from isSkipPrivacy
                // (set below) and any change the user makes count.
                if (privacyCheck.isChecked()) {
                    onLoginClick();
                } else {
                    new PrivacyPromptDialog(CuLoginActivity.this, uiConfig) {
                        @Override
                        public void onAgree() {
                            onLoginClick();
                            // Login runs before the box is ticked, so agreeing in the dialog
                            // covers this tap and later ones.
                            privacyCheck.setChecked(true);
                        }

                        @Override
                        public void onLinkClick(Activity activity, LinkText.PrivacyLink mark) {
                            openPrivacyPage(mark);
                        }
                    }.show();
                }
            }
        });
        initPrivacyText();

        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        ExtendViewBinder.bindViews(rootView, uiConfig.getItems());

        CheckBox privacy = (CheckBox) findViewById(Res.id("ct_auth_privacy_checkbox"));
        privacy.setChecked(uiConfig.isSkipPrivacy());

        OneKeyMain.getInstance().getOneKeyLogin().applyLabels(this);
    }

    private void initBrand() {
        MNC mnc;
        int drawable;
        // Types 0, 1 and 2 pick Mobile, Unicom and Telecom with their own brand drawables. Any
        // other value, e.g. 5, shows Other's display name beside unicom_account_brand_logo.
        switch (loginSession.getOperatorType()) {
            case 0:
                mnc = MNC.Mobile;
                drawable = Res.drawable("mobile_account_brand_logo");
                break;
            case 1:
                mnc = MNC.Unicom;
                drawable = Res.drawable("unicom_account_brand_logo");
                break;
            case 2:
                mnc = MNC.Telecom;
                drawable = Res.drawable("ct_account_brand_logo");
                break;
            default:
                mnc = MNC.Other;
                drawable = Res.drawable("unicom_account_brand_logo");
                break;
        }
        TextView brand = (TextView) findViewById(Res.id("ct_account_brand_view"));
        // Fills the provider label with the chosen MNC's display name and places the brand
        // drawable on its left.
        brand.setText(getString(Res.string("unicom_label_service_provider_formatter"),
                getString(mnc.displayName())));
        brand.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(drawable), null, null, null);
    }

    private void initPrivacyText() {
        TextView tv = (TextView) findViewById(Res.id("ct_auth_privacy_text"));
        PrivacySpanBuilder spanBuilder = new PrivacySpanBuilder() {
            @Override
            public Activity getActivity(View widget) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onLinkClick(Activity activity, LinkText.PrivacyLink mark) {
                openPrivacyPage(mark);
            }
        };
        tv.setText(spanBuilder.build(uiConfig));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops tapped link spans from flashing a background color.
        tv.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void onLoginClick() {
        long now = System.currentTimeMillis();
        // After a tap accepted at 10000 ms, a tap at 11500 is ignored (1500 is not over 2000) and
        // one at 12100 goes through. The first tap always passes because lastClickTime starts at
        // 0.
        if (now - lastClickTime > 2000) {
            lastClickTime = now;
            // The spinner and the disabled button guard the screen until finishWithResult restores
            // them.
            showLoading();
            finishWithResult(AlResult.OK);
        }
    }

    private void finishWithResult(AlResult<Void> result) {
        // Undoes showLoading, so a screen that stays open has a usable login button again.
        findViewById(Res.id("ct_account_login_btn")).setEnabled(true);
        findViewById(Res.id("ct_account_login_text")).setVisibility(View.VISIBLE);
        final ImageView loading = (ImageView) findViewById(Res.id("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);

        final long code = result.code();
        // With no listener the result only appears as a toast, but the close decision below still
        // runs.
        if (loginListener == null) {
            Toast.makeText(this, Res.string("m4399_login_error_no_login_listener"),
                    Toast.LENGTH_SHORT).show();
        } else if (code == CODE_OK) {
            // Success passes the access code from the intent as data; it is null if that extra was
            // absent.
            loginListener.onFinished(new AlResult<String>(result.code(), true, "success", accessCode));
        } else {
            loginListener.onFinished(new AlResult<String>(result.code(), false, result.message(), ""));
        }

        if (code == CODE_OK) {
            finish();
        } else if (code == 80201 || code == CODE_CANCEL || uiConfig.hasNoItems()
                && !isOtherLoginVisible()) {
            finish();
        }
    }

    private void showLoading() {
        findViewById(Res.id("ct_account_login_btn")).setEnabled(false);
        findViewById(Res.id("ct_account_login_text")).setVisibility(View.GONE);
        final ImageView loading = (ImageView) findViewById(Res.id("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);

        Animation rotate = AnimationUtils.loadAnimation(this, Res.anim("ct_account_rotate_anim_iv"));
        loading.startAnimation(rotate);
    }

    private boolean isOtherLoginVisible() {
        View others = findViewById(Res.id("ct_account_other_login_way"));
        return others != null && others.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // The values from getNavBarWidth and getNavBarHeight are passed as the enter and exit
        // animation resources.
        overridePendingTransition(uiConfig.getNavBarWidth(), uiConfig.getNavBarHeight());
    }

    @Override
    public void onBackPressed() {
        // The base call closes the screen, and the listener still receives the cancel result with
        // code 80200.
        super.onBackPressed();
        finishWithResult(new AlResult<Void>(CODE_CANCEL, false, Res.string("unicom_message_80200")));
    }

    private void openPrivacyPage(LinkText.PrivacyLink mark) {
        // Opens the link's URL and title in an HtmlFragment hosted by OperateActivity with a
        // full-screen light theme.
        HtmlFragment.Creator()
                .url(mark.getUrl())
                .title(mark.getTitle())
                .start(this,
                        android.R.style.Theme_Light_NoTitleBar_Fullscreen,
                        OperateActivity.class);
    }

    private void setClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        // Ids missing from a custom layout are skipped, so optional controls need not exist.
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }
}
