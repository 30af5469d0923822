/*
 * Stand-in for the host "union SDK" that loads a channel plug-in (M4399SDKPlugin): outside code that can't be had.
 * Only what the plug-in uses: its params (a JSON string), the current activity (the last one resumed), the
 * orientation, the login, pay and logout listeners the game gave the host, the token check against the union
 * server (a request to https://union-sdk.example, answered by the stand-in back end), the user it builds from the
 * check, and the restart, finish-all and kill calls, which it records in calls instead of doing.
 */
package com.zenteno.sdk.union.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.zenteno.sdk.union.api.OnExitListener;
import com.zenteno.sdk.union.api.OnLoginListener;
import com.zenteno.sdk.union.api.OnLogoutListener;
import com.zenteno.sdk.union.api.OnPayListener;
import com.zenteno.sdk.union.api.PayInfo;
import com.zenteno.sdk.union.api.RoleInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbsSDKPlugin {
    /** The union server's token check. */
    static final String TOKEN_VERIFY_URL = "https://union-sdk.example/usdk/token/verify";

    /** A step of the plug-in's own chain of events (init, then login). */
    public interface OnEventChainListener {
        void onExecute(boolean result, String data);
    }

    public static final class MainProcessUtil {
        private MainProcessUtil() {
        }

        public static boolean isMainProcess(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == Process.myPid()) {
                        return context.getPackageName().equals(process.processName);
                    }
                }
            }
            return false;
        }
    }

    /** The union server's answer to a token check: its data is the union's user. */
    public static final class TokenVerifyResponse {
        private final JSONObject json;

        TokenVerifyResponse(JSONObject json) {
            this.json = json;
        }

        public boolean isSuccess() {
            return json.optInt("code") == 200;
        }

        public String getRespMsg() {
            return json.optString("msg");
        }
    }

    /** What the host did instead of restarting the app, finishing its activities or killing the process. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Context context;
    private String sdkParams;
    private Activity currentActivity;
    private OnLoginListener loginListener;
    private OnPayListener payListener;
    private OnLogoutListener logoutListener;
    private UserInfo currentUser;

    public AbsSDKPlugin(Context context) {
        this.context = context.getApplicationContext();
        ((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    // ---- the host's side: what the game and the union SDK's config hand it

    public void setSDKParams(String sdkParams) {
        this.sdkParams = sdkParams;
    }

    public void setListeners(OnLoginListener login, OnPayListener pay, OnLogoutListener logout) {
        this.loginListener = login;
        this.payListener = pay;
        this.logoutListener = logout;
    }

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    // ---- the calls the host makes on its plug-in

    public void onApplicationCreate(Application application) {
    }

    public void onUSDKInit() {
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Activity activity, android.content.Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, android.content.Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onBackPressed(Activity activity) {
    }

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public abstract void onReportRoleInfo(RoleInfo roleInfo);

    public abstract void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener);

    // ---- what the host offers its plug-in

    protected void debug(String msg) {
        Log.d("USDK", getClass().getSimpleName() + ": " + msg);
    }

    protected String getSDKParams() {
        return sdkParams;
    }

    protected int getOrientation() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    protected Activity getCurrentActivity() {
        return currentActivity;
    }

    protected OnLogoutListener getOnSdkLogoutListener() {
        return logoutListener;
    }

    protected void restartApp(Activity activity) {
        calls.add("restartApp");
    }

    protected void finishAllActivity() {
        calls.add("finishAllActivity");
    }

    protected void killProcess() {
        calls.add("killProcess");
    }

    protected void notifyLoginSuccess(UserInfo user) {
        if (loginListener != null) {
            loginListener.onSuccess(user);
        }
    }

    protected void notifyLoginFailed(String msg) {
        if (loginListener != null) {
            loginListener.onFailed(msg);
        }
    }

    protected void notifyPaySuccess() {
        if (payListener != null) {
            payListener.onSuccess();
        }
    }

    protected void notifyPayFailed(String msg) {
        if (payListener != null) {
            payListener.onFailed(msg);
        }
    }

    /** Sends the channel's login (params) and the extra data to the union server's token check; blocks. */
    protected TokenVerifyResponse tokenVerify(Activity activity, String extra, Hashtable<String, Object> params)
            throws Exception {
        StringBuilder form = new StringBuilder("ext=").append(URLEncoder.encode(extra, "UTF-8"));
        for (Map.Entry<String, Object> e : params.entrySet()) {
            form.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(TOKEN_VERIFY_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            return new TokenVerifyResponse(new JSONObject(body.toString("UTF-8")));
        } finally {
            connection.disconnect();
        }
    }

    protected UserInfo createUsdkUserInfo(TokenVerifyResponse response) {
        JSONObject data = response.json.optJSONObject("data");
        return new UserInfo(data.optString("uid"), data.optString("token"));
    }

    protected void setCurrentUser(UserInfo user) {
        this.currentUser = user;
    }
}
