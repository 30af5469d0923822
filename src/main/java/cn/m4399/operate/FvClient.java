package cn.m4399.operate;

/**
 * The client that orders face verifications: its platform, app id, business group and the secret
 * that signs its checks.
 */
public class FvClient {
    static final int PLATFORM_ANDROID = 1;

    public int platform = PLATFORM_ANDROID;
    public String id;
    public String group;
    /**
     * The constructor leaves the secret unset, and toString leaves it out.
     */
    public String secret;

    FvClient(String id, String group) {
        this.id = id;
        this.group = group;
    }

    @Override
    public String toString() {
        return "FvClient{platform=" + platform + ", id='" + id + "', group='" + group + "'}";
    }
}
