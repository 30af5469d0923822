/*
 * Shows a complaint page in a closable dialog with a navigation bar. The dialog registers itself
 * with the page script under two names, so the page can call onCommitSuccess to close it and arg
 * to read game data; it also registers an ImmExtension. While binding, it posts a customer request
 * to CONF_URL. If the reply holds a "customer" object, the hidden service icon becomes visible,
 * and the stored enter_url and config are passed to the customer-service page when that icon is
 * clicked.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.ImmExtension;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReportViolationDialog extends BaseHtmlCloseDialog {
    private static final String CONF_URL = "https://api.operate.example/openapiv2/conf.html";

    private final Map<String, String> extraParams;
    private final String title;
    /**
     * Set asynchronously by loadCustomerInfo. Until a customer block arrives, this field and
     * enterUrl stay null.
     */
    private JSONObject customerConfig;

    private String enterUrl;

    public ReportViolationDialog(Activity context, Map<String, String> params, String title, String commitUrl) {
        super(context, false, commitUrl, 0);
        this.extraParams = params;
        this.title = title;
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();
        // The same object is registered under both names, so the page script can reach
        // onCommitSuccess and arg through either name.
        webView.addJsInterface(this, "reportViolationNatives");
        webView.addJsInterface(this, "CommitComplaintsSuccess");
        webView.addJsInterface(new ImmExtension(getOwnerActivity(), webView), "immExtension");

        // The request starts before the navigation bar is built; its callback is what reveals the
        // service icon hidden at the end of this method.
        loadCustomerInfo();
        new Navigation(findViewById(Res.id("m4399_ope_id_ll_container")))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .title(title)
                .toolsLayout(Res.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new Navigation.ToolItem(Res.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The click does nothing unless the global
                                        // customer-service config is marked available, even if the
                                        // icon is visible.
                                        if (ProviderHub.getInstance().getConfigData().customerService
                                                .available) {
                                            new HtmlFullScreenFragment54().startCustomerService(getOwnerActivity(), enterUrl, customerConfig);
                                        }
                                    }
                                }),
                        new Navigation.ToolItem(Res.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeSelf();
                                    }
                                })
                );
        // The icon starts hidden and only becomes visible through loadCustomerInfo's success
        // callback.
        setVisibleOrInvisible(Res.id("m4399_ope_id_iv_service"), false);
    }

    @JavascriptInterface
    public void onCommitSuccess() {
        closeSelf();
    }

    // Game info handed to the page script as a JSON string.
    @JavascriptInterface
    public String arg() {
        // Builds a JSON object with game_key and state first, followed by each extraParams pair.
        // For example, extraParams {"a":"1"} gives {"game_key":…,"state":…,"a":"1"}.
        try {
            JSONStringer gameStringer = new JSONStringer().object();
            gameStringer
                    .key("game_key").value(OperateCenter.getInstance().getConfig().getGameKey())
                    .key("state").value(ProviderHub.getInstance().getUserModel().state);
            if (extraParams != null) {
                for (String key : extraParams.keySet()) {
                    gameStringer.key(key).value(extraParams.get(key));
                }
            }
            gameStringer.endObject();
            return gameStringer.toString();
        } catch (JSONException ignored) {
        }

        // Reached only when the JSON builder throws; the page then receives an empty string.
        return "";
    }

    private void loadCustomerInfo() {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        // The shared request params are extended with func=customer and the current user state
        // before posting.
        params.put("func", "customer");
        params.put("state", ProviderHub.getInstance().getUserModel().state);

        Request.post()
                .api(CONF_URL)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {

                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Both the result's success flag and a code of 200 are required. Anything
                        // else leaves the icon hidden and the fields null.
                        if (result.success() && result.code() == 200) {
                            JSONObject jo = result.data().json()
                                    .optJSONObject("customer");
                            if (jo != null) {
                                setVisibleOrInvisible(Res.id("m4399_ope_id_iv_service"), true);
                                enterUrl = jo.optString("enter_url");
                                customerConfig = jo.optJSONObject("config");
                            }
                        }
                    }
                });
    }
}
