package cn.m4399.operate;

/**
 * Options of the face SDK's screens, passed on in its start bundle.
 */
public class UiConfig {
    /**
     * These defaults stand until the caller sets a field: zh-cn, white, voice on, no video upload.
     */
    public String language = "zh-cn";
    public String colorMode = "white";
    public boolean videoUpload;
    public boolean playVoice = true;

    @Override
    public String toString() {
        return "UiConfig{language='" + language + "', colorMode='" + colorMode
                + "', videoUpload=" + videoUpload + ", playVoice=" + playVoice + '}';
    }
}
