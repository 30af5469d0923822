/*
 * Holds the init config as plain fields and fills them from the server's JSON. parse reads each
 * named section through obj, so a missing section reads as an empty object, and most values fall
 * back to what the field already holds. setSwitchData and setSdkCheck later fill the switches,
 * server settings and lint config from their own data. The nested holders are final and updated in
 * place. One section can feed several holders, as "flags" and "coupon" do.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * The game's config that init fetches: the game's ids, the feature switches and the addresses of
 * the web pages. Each value has one field; a part missing from the answer keeps its defaults.
 */
public class AccountInfo implements ResponseModel {
    /**
     * Empty by default. parse replaces each one only when the "game" section has the key, so a
     * repeated parse keeps earlier values for absent keys.
     */
    public String gameKey = "";
    public String packageName = "";
    public String passportId = "";
    public String appId = "";

    /**
     * Final holders that parse mutates in place, so code that keeps a reference to one, such as
     * flags, sees the values of the latest parse.
     */
    public final GameInfo gameInfo = new GameInfo();
    public final BoxInfo boxInfo = new BoxInfo();
    public final Flags flags = new Flags();
    public final TimeConfig timeConfig = new TimeConfig();
    public final MaintainConfig maintainConfig = new MaintainConfig();
    public final Switch upgradeConfig = new Switch();
    public final Switch payConfig = new Switch();
    public final Switch comment = new Switch();
    public final ProtocolInfo protocolInfo = new ProtocolInfo();
    public final GameBox gameBox = new GameBox();
    public final GameBoxConfig gameBoxConfig = new GameBoxConfig();
    public final ServiceEntry customerService = new ServiceEntry();
    public final Assist assist = new Assist();
    public final Coupon coupon = new Coupon();
    public final CouponConfig couponConfig = new CouponConfig();
    public final UserCenter userCenter = new UserCenter();
    public final Contact contact = new Contact();
    public final FabHide fabHide = new FabHide();
    public final InterceptConfig interceptConfig = new InterceptConfig();
    public final PadConfig padConfig = new PadConfig();
    public final Anti anti = new Anti();
    public final StatConfig statConfig = new StatConfig();
    public final AppInfo app = new AppInfo();
    public final PayInfo payInfo = new PayInfo();
    public final QuickLoginConfig quickLogin = new QuickLoginConfig();
    public final ProviderFlags activation = new ProviderFlags();

    /**
     * From the function switches, see {@link #setSwitchData(JSONObject)}.
     */
    public final Switches switches = new Switches();
    public final ServerSettings settings = new ServerSettings();

    /**
     * From init's "sdk_check", see {@link #setSdkCheck(JSONObject)}.
     */
    public final LintConfig lintConfig = new LintConfig();

    /**
     * Success depends only on the body's "code"; status is not read. A missing or non-numeric code
     * reads as 0, which counts as failure.
     */
    @Override
    public boolean isSuccess(int status, JSONObject data) {
        return data.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject data) {
        // Worked case: with {"game":{"key":"k1"}} only gameKey changes to "k1". packageName,
        // passportId and the rest keep their current values, because each optString gets the field
        // itself as fallback.
        JSONObject game = obj(data, "game");
        gameKey = game.optString("key", gameKey);
        packageName = game.optString("package", packageName);
        passportId = game.optString("passport_id", passportId);
        appId = game.optString("app_id", appId);
        gameInfo.clientId = game.optString("client_id", gameInfo.clientId);
        gameInfo.gameName = game.optString("name", gameInfo.gameName);
        gameInfo.team = game.optString("team", gameInfo.team);
        // The "game" section also feeds app.packageDir, outside the GameInfo holder.
        app.packageDir = game.optString("package_dir", app.packageDir);

        JSONObject box = obj(data, "box");
        // optInt falls back when the key is absent, so the box ids stay 0 until the server sends
        // them.
        boxInfo.gameId = box.optInt("game_id", boxInfo.gameId);
        boxInfo.boxId = box.optInt("box_id", boxInfo.boxId);
        boxInfo.gamehubId = box.optInt("gamehub_id", boxInfo.gamehubId);
        boxInfo.forumsId = box.optInt("forums_id", boxInfo.forumsId);

        // "flags" is spread over several holders. Besides Flags, it sets the Switch instances for
        // upgrade, pay and comment, and the pad, anti and intercept configs. Example:
        // {"flags":{"pay":true}} sets only payConfig.enabled.
        JSONObject flagsData = obj(data, "flags");
        flags.providerEnabled = flagsData.optBoolean("provider", flags.providerEnabled);
        flags.guardEnabled = flagsData.optBoolean("guard", flags.guardEnabled);
        upgradeConfig.enabled = flagsData.optBoolean("upgrade", upgradeConfig.enabled);
        payConfig.enabled = flagsData.optBoolean("pay", payConfig.enabled);
        comment.enabled = flagsData.optBoolean("comment", comment.enabled);
        padConfig.checkEnabled = flagsData.optBoolean("pad_check", padConfig.checkEnabled);
        anti.releaseEnabled = flagsData.optBoolean("anti_release", anti.releaseEnabled);
        interceptConfig.enabled = flagsData.optBoolean("intercept", interceptConfig.enabled);
        interceptConfig.forceDismiss = flagsData.optBoolean("intercept_force_dismiss", interceptConfig.forceDismiss);

        JSONObject time = obj(data, "time");
        timeConfig.foregroundTick = time.optInt("foreground_tick", timeConfig.foregroundTick);
        timeConfig.serverTime = time.optLong("server_time", timeConfig.serverTime);

        JSONObject maintain = obj(data, "maintain");
        maintainConfig.enabled = maintain.optBoolean("enabled", maintainConfig.enabled);
        maintainConfig.showDialog = maintain.optBoolean("show_dialog", maintainConfig.showDialog);
        maintainConfig.title = maintain.optString("title", maintainConfig.title);
        maintainConfig.cancelable = maintain.optBoolean("cancelable", maintainConfig.cancelable);
        maintainConfig.link = maintain.optString("link", maintainConfig.link);

        JSONObject protocol = obj(data, "protocol");
        protocolInfo.protocol = protocol.optString("protocol", protocolInfo.protocol);
        protocolInfo.avatarPattern = protocol.optString("avatar_pattern", protocolInfo.avatarPattern);
        protocolInfo.avatarReplacement = protocol.optString("avatar_replacement", protocolInfo.avatarReplacement);

        JSONObject gameBoxData = obj(data, "game_box");
        gameBox.preferGameBox = gameBoxData.optBoolean("prefer", gameBox.preferGameBox);
        gameBox.forceGameBox = gameBoxData.optBoolean("force", gameBox.forceGameBox);
        gameBox.downloadUrl = gameBoxData.optString("download_url", gameBox.downloadUrl);
        // The whole "game_box" object is kept as it is. When the section is missing, obj hands
        // over a new empty object, so launcher is replaced rather than kept, unlike the fields
        // around it.
        gameBox.launcher = gameBoxData;
        gameBox.giftPage = gameBoxData.optInt("gift_page", gameBox.giftPage);
        gameBoxConfig.supported = gameBoxData.optBoolean("supported", gameBoxConfig.supported);

        JSONObject service = obj(data, "service");
        customerService.available = service.optBoolean("available", customerService.available);
        customerService.url = service.optString("url", customerService.url);
        // forwarding is itself a final holder, reached through customerService and filled from the
        // same "service" section.
        customerService.forwarding.tel = service.optString("forwarding_tel", customerService.forwarding.tel);

        JSONObject assistData = obj(data, "assist");
        assist.enabled = assistData.optBoolean("enabled", assist.enabled);
        assist.entryUrl = assistData.optString("entry_url", assist.entryUrl);

        // One "coupon" section fills three holders: coupon, couponConfig and the coupon addresses
        // of userCenter.
        JSONObject couponData = obj(data, "coupon");
        coupon.url = couponData.optString("url", coupon.url);
        couponConfig.listUrl = couponData.optString("list_url", couponConfig.listUrl);
        couponConfig.listSource = couponData.optString("list_source", couponConfig.listSource);
        userCenter.couponUrl = couponData.optString("center_url", userCenter.couponUrl);
        userCenter.myCouponUrl = couponData.optString("mine_url", userCenter.myCouponUrl);

        JSONObject contactData = obj(data, "contact");
        // Contacts are not merged like the other values. Contact.item returns null when the key is
        // missing, so a parse without a "qq" entry clears any earlier one.
        contact.qq = Contact.item(contactData.optJSONObject("qq"));
        contact.tel = Contact.item(contactData.optJSONObject("tel"));

        JSONObject fab = obj(data, "fab_hide");
        fabHide.optionOneText = fab.optString("option_one_text", fabHide.optionOneText);
        fabHide.optionTwoText = fab.optString("option_two_text", fabHide.optionTwoText);
        fabHide.sensorImage = fab.optString("sensor_image", fabHide.sensorImage);
        fabHide.startGameImage = fab.optString("start_game_image", fabHide.startGameImage);

        JSONObject activationData = obj(data, "activation");
        activation.title = activationData.optString("title", activation.title);
        activation.buttonText = activationData.optString("button_text", activation.buttonText);
        activation.hykbAllowed = activationData.optBoolean("hykb_allowed", activation.hykbAllowed);

        // Single-value sections are read inline. obj keeps a missing section from throwing, and
        // the field then keeps its value.
        statConfig.clickUrl = obj(data, "stat").optString("click_url", statConfig.clickUrl);
        payInfo.body = obj(data, "pay").optString("body", payInfo.body);
        quickLogin.config = obj(data, "quick_login").optString("config", quickLogin.config);
    }

    /**
     * The function switches, which InitController fetches besides the config.
     */
    public void setSwitchData(JSONObject data) {
        // data is read at once, so it must not be null. The same object carries the "heartbeat"
        // and "anti_rules" blocks that settings reads.
        switches.gameBoxEntry = data.optBoolean("game_box_entry", switches.gameBoxEntry);
        settings.parse(data);
    }

    /**
     * Init's "sdk_check": how the lint report of the game's integration is shown.
     */
    public void setSdkCheck(JSONObject data) {
        // Uses the same fallback rule as parse: a key absent from data leaves the current value,
        // so the lint dialog stays off unless show_dialog is sent.
        lintConfig.showDialog = data.optBoolean("show_dialog", lintConfig.showDialog);
        lintConfig.title = data.optString("title", lintConfig.title);
        lintConfig.message = data.optString("message", lintConfig.message);
        lintConfig.link = data.optString("link", lintConfig.link);
        lintConfig.docUrl = data.optString("doc_url", lintConfig.docUrl);
    }

    /**
     * Turns a missing or non-object value into a fresh empty object, so callers can chain reads
     * without null checks. Nothing written to that object is kept.
     */
    private static JSONObject obj(JSONObject data, String key) {
        JSONObject value = data.optJSONObject(key);
        return null == value ? new JSONObject() : value;
    }

    public static class GameInfo {
        public String clientId = "";
        public String gameName = "";
        public String team = "";
    }

    public static class BoxInfo {
        public int gameId;
        public int boxId;
        public int gamehubId;
        public int forumsId;
    }

    public static class Flags {
        public boolean providerEnabled;
        public boolean guardEnabled;
    }

    public static class TimeConfig {
        /**
         * Seconds between two foreground reports.
         */
        public int foregroundTick = 60;
        /**
         * The server's time at init, in seconds.
         */
        public long serverTime;
    }

    public static class MaintainConfig {
        public boolean enabled;
        public boolean showDialog;
        public String title = "";
        public boolean cancelable;
        public String link = "";
    }

    /**
     * Shared by three fields, upgradeConfig, payConfig and comment, each set from its own key in
     * "flags".
     */
    public static class Switch {
        public boolean enabled;
    }

    public static class ProtocolInfo {
        public String protocol = "";
        public String avatarPattern = "";
        public String avatarReplacement = "";
    }

    /**
     * giftPage is read as an int and stays 0 when the key is absent.
     */
    public static class GameBox {
        public boolean preferGameBox;
        public boolean forceGameBox;
        public String downloadUrl = "";
        public int giftPage;
        /**
         * The game box's download and wording config, which GameBoxDownloader loads.
         */
        public JSONObject launcher = new JSONObject();
    }

    public static class GameBoxConfig {
        public boolean supported;
    }

    public static class ServiceEntry {
        public boolean available;
        public String url = "";
        public final Forwarding forwarding = new Forwarding();

        public static class Forwarding {
            /**
             * Numbers separated by commas.
             */
            public String tel = "";
        }
    }

    public static class Assist {
        public boolean enabled;
        public String entryUrl = "";
    }

    public static class Coupon {
        public String url = "";
    }

    public static class CouponConfig {
        public String listUrl = "";
        public String listSource = "";
    }

    public static class UserCenter {
        public String couponUrl = "";
        public String myCouponUrl = "";
    }

    public static class Contact {
        /**
         * Null when the config has no such contact.
         */
        public Item qq;
        public Item tel;

        /**
         * Builds an item from "title" and "number". In a present object, a missing key gives an
         * empty string, since optString without a fallback returns "" then.
         */
        static Item item(JSONObject data) {
            return null == data ? null : new Item(data.optString("title"), data.optString("number"));
        }

        /**
         * Cannot change once built, so parse swaps whole items rather than editing them.
         */
        public static class Item {
            public final String title;
            public final String number;

            Item(String title, String number) {
                this.title = title;
                this.number = number;
            }
        }
    }

    public static class FabHide {
        public String optionOneText = "";
        public String optionTwoText = "";
        public String sensorImage = "";
        public String startGameImage = "";
    }

    public static class InterceptConfig {
        public boolean enabled;
        public boolean forceDismiss;
    }

    public static class PadConfig {
        public boolean checkEnabled;
    }

    public static class Anti {
        public boolean releaseEnabled;
    }

    public static class StatConfig {
        public String clickUrl = "";
    }

    public static class AppInfo {
        public String packageDir = "";
    }

    public static class PayInfo {
        public String body = "";
    }

    public static class QuickLoginConfig {
        public String config = "";
    }

    /**
     * Filled from the "activation" section.
     */
    public static class ProviderFlags {
        public String title = "";
        public String buttonText = "";
        public boolean hykbAllowed;
    }

    /**
     * In this class only setSwitchData writes it, never parse.
     */
    public static class Switches {
        public boolean gameBoxEntry;
    }

    /**
     * In this class only setSdkCheck writes these fields.
     */
    public static class LintConfig {
        public boolean showDialog;
        public String title = "";
        public String message = "";
        public String link = "";
        public String docUrl = "";
    }
}
