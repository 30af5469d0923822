/*
 * Assembles the device-and-user JSON that identifies this install to the server, and turns it into
 * request parameters. init loads the channel, the persistent udid, an optional model override file
 * and the game version. buildDeviceJson writes an open JSON object, and encodeUid closes it after
 * adding the user id. buildParams puts that string under "env" when encryptEnabled is set and the
 * encoder returns a value, and under "device" otherwise. Fields beyond the basic identity are
 * withheld while the user agreement is pending, and cloud games with a cloud uid skip the JSON
 * entirely.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.TimedDataSync;
import cn.m4399.operate.support.persist.PublicSetting;
import cn.m4399.operate.support.persist.SdkFileIO;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

class DeviceProvider {
    private static final String MODEL_FILE = "/mnt/sdcard/model.json";
    /**
     * Set by InitTask from the init response's env_encrypt flag. While false, the params carry
     * plain JSON under "device" and getEncryptedUid returns an empty string.
     */
    boolean encryptEnabled;
    private String screenResolution;
    /**
     * Both deviceModel and systemVersion default to Device values, but loadModelFile can replace
     * them. systemVersion becomes empty if the file has no "version" key.
     */
    private String deviceModel = Device.Model;
    private String cloudUid;
    private String systemVersion = Device.SystemVersion;
    /**
     * Empty and 0 until init reads them from the app, so any JSON built earlier carries these
     * defaults.
     */
    private String gameVersion = "";
    private long gameVersionCode = 0;
    private final NetworkTypeCache networkTypeCache = new NetworkTypeCache();
    final SmAntiFraudProvider smFraud = new SmAntiFraudProvider();
    private final ChannelProvider channelProvider = new ChannelProvider();
    private final UdidProvider2 udidProvider2 = new UdidProvider2();
    private final UdidProvider udidProvider = new UdidProvider();
    private final UidEncoder uidEncoder = new UidEncoder();

    /**
     * Returns the stringer with the object still open, so callers can append keys before closing
     * it.
     */
    private JSONStringer buildDeviceJson() throws JSONException {
        ProviderHub provider = ProviderHub.getInstance();
        OperateConfig config = OperateCenter.getInstance().getConfig();

        JSONStringer json = new JSONStringer().object();
        // DEVICE_IDENTIFIER and UDID are separate ids. The first is generated and stored by
        // UdidProvider; the second comes from UdidProvider2, which setUserUdid and loadUdid feed.
        json.key("DEVICE_IDENTIFIER").value(getUdid())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(ProviderHub.getVersion())
                .key("GAME_KEY").value(null == config ? "" : config.getGameKey())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("BID").value(AlContext.appContext().getPackageName())
                .key("RUNTIME").value(App.runtime())
                .key("CANAL_IDENTIFIER").value(channelProvider.channel())
                .key("UDID").value(udidProvider2.getUdid())
                .key("DEBUG").value(null == config ? "" : String.valueOf(config.isDebugEnabled()))
                .key("VIP_INFO").value(provider.getUserModel() == null ? "" : provider.getUserModel().vipInfo)
                .key("TEAM").value(
                        provider.getConfigData() == null ?
                                "" :
                                provider.getConfigData().gameInfo.team);

        // SERVER_SERIAL is added only when the user model carries a non-empty server.
        String server = provider.getUserModel() == null ? "" : provider.getUserModel().server;
        if (!TextUtils.isEmpty(server)) {
            json.key("SERVER_SERIAL").value(server);
        }

        // 还未同意协议时，不应该暴露敏感信息
        if (provider.isNeedAgree()) {
            return json;
        }

        // DEVICE_MODEL_VERSION is the version the model file may have overridden, while
        // SYSTEM_VERSION always reports Device.SystemVersion.
        json.key("SCREEN_RESOLUTION").value(screenResolution())
                .key("DEVICE_MODEL").value(deviceModel)
                .key("DEVICE_MODEL_VERSION").value(systemVersion)
                .key("SYSTEM_VERSION").value(Device.SystemVersion)
                .key("GAME_BOX_VERSION").value(App.gameBoxVersionNameCache())
                .key("NETWORK_TYPE").value(networkTypeCache.get());

        // 优先取 mock key，否则取设备指纹标识
        String mockSmKey = PublicSetting.get(ProviderHub.GAME_MOCK_SM_KEY, smFraud.getDeviceId());
        // The key is left out when neither the mock setting nor the fingerprint id yields a
        // non-empty value.
        if (!TextUtils.isEmpty(mockSmKey)) {
            json.key("DEVICE_IDENTIFIER_SM").value(mockSmKey);
        }

        return json;
    }

    /**
     * Build uid and device json string.
     *
     * @param userId Logged in user id.
     * @return Uid and device information json string.
     */
    private String encodeUid(String userId) {
        try {
            // Appending UID and calling endObject here is what turns the open stringer from
            // buildDeviceJson into complete JSON. Any JSON error yields the literal "{}".
            return buildDeviceJson().key("UID").value(userId).endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    private String screenResolution() {
        // Computed from Res on first use and cached, so later display changes are not reflected.
        if (null == screenResolution) {
            screenResolution = Res.screenWidth() + "*" + Res.screenHeight();
        }

        return screenResolution;
    }

    String getChannel() {
        return channelProvider.channel();
    }

    void setUserUdid(String udid) {
        udidProvider2.cacheUdid(udid);
    }

    void setCloudUid(String cloudUid) {
        this.cloudUid = cloudUid;
    }

    /**
     * Get current uid and device json.
     *
     * @return Cloud uid when set for cloud game, else uid and device information json string.
     */
    String getUid() {
        // 云游戏仅显示传入的 uid 即可
        if (null != getConfig2() && getConfig2().isForCloud() && !TextUtils.isEmpty(cloudUid)) {
            return cloudUid;
        }

        UserModel user = ProviderHub.getInstance().getUserModel();
        // A missing user or a null uid is encoded as an empty UID string rather than left out.
        return encodeUid(user != null && user.uid != null ? user.uid : "");
    }

    String getUdid() {
        return udidProvider.getUdid();
    }

    String getModel() {
        return deviceModel;
    }

    /**
     * Fills gameVersion and the model override, so it must run before version or uid JSON is
     * relied on. ProviderHub.start calls it before InitController builds its request body.
     */
    void init() {
        // 同意协议后才初始化设备指纹
        if (!ProviderHub.getInstance().isNeedAgree()) {
            smFraud.init();
        }
        channelProvider.init();
        udidProvider2.loadUdid();
        loadModelFile();
        gameVersion = App.versionName();
        gameVersionCode = App.versionCode();

        // Building the uid here runs the full JSON path once, after every field has been loaded.
        ProviderHub.logger.v("DeviceProvider had init: {0}", getUid());
    }

    OperateConfig getConfig2() {
        return OperateCenter.getInstance().getConfig();
    }

    void loadModelFile() {
        // A missing, unreadable or empty file leaves the Device defaults in place, and a parse
        // error is only logged.
        if (!SdkFileIO.accessible(MODEL_FILE)) return;
        String contents = SdkFileIO.read(MODEL_FILE);
        if (TextUtils.isEmpty(contents)) {
            return;
        }

        try {
            // Carriage returns, newlines and tabs are stripped before parsing.
            JSONObject model = new JSONObject(contents.replaceAll("[\r\n\t]", ""));
            deviceModel = model.optString("model", deviceModel);
            systemVersion = model.optString("version", "");
        } catch (JSONException e) {
            ProviderHub.logger.v(e.getMessage(), e);
        }
    }

    String getPersistentUdid() {
        return udidProvider2.getUdid();
    }

    ChainedMap<String, String> buildUidParams(String uid) {
        return buildParams(encodeUid(uid));
    }

    String getEncryptedUid() {
        // Unlike buildParams, there is no plaintext fallback; when encryption is disabled the
        // result is an empty string.
        return encryptEnabled ? uidEncoder.encrypt(getUid()) : "";
    }

    /**
     * A reduced payload holding only version and channel data. InitTask sends it as the init
     * request body before the encryption setting is known.
     */
    String buildVersionJson() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        try {
            return new JSONStringer().object()
                    .key("SDK_VERSION").value(ProviderHub.getVersion())
                    .key("GAME_KEY").value(null == config ? "" : config.getGameKey())
                    .key("GAME_VERSION").value(gameVersion)
                    .key("GAME_VERSION_CODE").value(gameVersionCode)
                    .key("BID").value(AlContext.appContext().getPackageName())
                    .key("RUNTIME").value(App.runtime())
                    .key("CANAL_IDENTIFIER").value(channelProvider.channel())
                    .endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    /**
     * Caches the value used for NETWORK_TYPE. The constructor passes 1000 * 60 = 60000 ms to
     * TimedDataSync, and fetchValue is the source it reads from.
     */
    static class NetworkTypeCache extends TimedDataSync<String> {
        public NetworkTypeCache() {
            super(1000 * 60L);
        }

        @Override
        protected String fetchValue() {
            return Device.networkType();
        }
    }

    /**
     * Goes through getUid, so a cloud game gets its bare cloud uid as the value. buildUidParams,
     * by contrast, always encodes a full device JSON.
     */
    ChainedMap<String, String> getUidParams() {
        return buildParams(getUid());
    }

    private ChainedMap<String, String> buildParams(String uid) {
        ChainedMap<String, String> params = new ChainedMap<>();
        // Example: with encryption on and a non-null cipher the map is {env=<cipher>}; in every
        // other case it is {device=<json>}.
        if (encryptEnabled) {
            String device = uidEncoder.encrypt(uid);
            if (null != device) {
                params.put("env", device);
            } else {
                // 加密失败时使用明文
                params.put("device", uid);
            }
        } else {
            params.put("device", uid);
        }

        return params;
    }
}
