/*
 * Fixed addresses of the web endpoints used for key checks, phone binding, and playtime and image
 * collection; the v2 addresses share one base.
 */
package cn.m4399.operate;

/**
 * 网络url地址。
 */
public class UrlConstants {
    public static final String CDKEY_CHECK_URL = "https://m.gamesdk.example/openapi/cdkey-check.html";
    /**
     * Private base joined to each v2 page name, e.g. "phone-bind.html" gives BIND_PHONE_URL.
     */
    private static final String OPENAPI_V2_BASE_URL = "https://m.gamesdk.example/openapiv2/";
    public static final String DUJIA_CHECK_URL = OPENAPI_V2_BASE_URL + "dujia-check.html";
    public static final String DUJIA_ACTIVATED_URL = OPENAPI_V2_BASE_URL + "dujia-activated.html";
    public static final String DUJIA_ACTIVITY_CODE_CHECK_URL = OPENAPI_V2_BASE_URL + "dujiaActivityCode-check.html";
    public static final String DUJIA_GIFT_CODE_CHECK_URL = OPENAPI_V2_BASE_URL + "dujiaGiftCode-check.html";
    public static final String BIND_PHONE_URL = OPENAPI_V2_BASE_URL + "phone-bind.html";
    public static final String COLLECT_IMAGE_URL = "https://sdk-tj.gameimg.example/c.jpg";
    public static final String PLAYTIME_COLLECT_URL = "https://sdk-tj.gameimg.example/playtime/collect_dujia.html";
}
