package cn.m4399.operate.provider;

import cn.m4399.operate.support.persist.SdkPreference;

/**
 * The udid that the game box hands over at login, kept across starts.
 */
class UdidProvider2 {
    private static final String UDID_KEY = "game_box_udid";
    private String udid = "";

    void loadUdid() {
        udid = SdkPreference.get(UDID_KEY, "");
    }

    void cacheUdid(String udid) {
        // A null udid is kept and stored as empty, so getUdid gives "" after caching.
        this.udid = null == udid ? "" : udid;
        SdkPreference.set(UDID_KEY, this.udid);
    }

    String getUdid() {
        return udid;
    }
}
