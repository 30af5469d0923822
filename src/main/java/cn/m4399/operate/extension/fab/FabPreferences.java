/*
 * Keeps per-user floating-ball flags in SdkPreference, each key ending with the uid of
 * ProviderHub's current user, and notice keys also with a message id. checkAndMarkNotice and
 * consumeClickedBall return the value read before they write, so their answer changes after the
 * first call for that key.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.persist.SdkPreference;

public class FabPreferences {
    // 记录是否点击过悬浮球
    private static final String KEY_HAS_CLICKED_BALL = "key_has_clicked_ball";
    // 记录是否首次创建悬浮球
    private static final String KEY_FIRST_CREATE_BALL = "key_first_create_ball";
    // 记录是否已经提示过该通知
    private static final String KEY_HAS_PROMPT_NOTICE = "key_has_prompt_notice";
    // 记录悬浮球新消息，用户点击新消息的 ID
    private static final String KEY_HAS_CLICK_NEW_MSG = "key_has_click_new_msg";

    private ProviderHub account() {
        return ProviderHub.getInstance();
    }

    /*
     * 针对每一个用户存一份
     * uid 区分，不同用户取不同的存储数据
     */
    private String firstCreateKey() {
        return KEY_FIRST_CREATE_BALL + "_" + account().getUserModel().uid;
    }

    private String clickedBallKey() {
        return KEY_HAS_CLICKED_BALL + "_" + account().getUserModel().uid;
    }

    // 按用户和消息 id 区分
    private String promptNoticeKey(String messageId) {
        return KEY_HAS_PROMPT_NOTICE + "_" + account().getUserModel().uid + "_" + messageId;
    }

    private String clickNewMsgKey() {
        return KEY_HAS_CLICK_NEW_MSG + "_" + account().getUserModel().uid;
    }

    public boolean hasClickedNewMsg(String newMessage) {
        // Compares with the last id stored by markNewMsgClicked; newMessage must not be null,
        // because equals is called on it.
        return newMessage.equals(SdkPreference.get(clickNewMsgKey(), null));
    }

    boolean checkAndMarkNotice(String messageId) {
        // Returns false on the first call for a given user and message, and true on every later
        // call.
        boolean hasPrompt = SdkPreference.get(promptNoticeKey(messageId), false);
        if (!hasPrompt) {
            SdkPreference.set(promptNoticeKey(messageId), true);
        }
        return hasPrompt;
    }

    /**
     * 首次调用返回 true，之后返回 false
     *
     * @return 是否首次调用
     */
    boolean consumeClickedBall() {
        // With a default of true, the first call for a user returns true and stores false; it uses
        // the first-create key, not the clicked-ball key.
        boolean clicked = SdkPreference.get(firstCreateKey(), true);
        if (clicked) {
            SdkPreference.set(firstCreateKey(), false);
        }
        return clicked;
    }

    void markNewMsgClicked(String newMsgId) {
        SdkPreference.set(clickNewMsgKey(), newMsgId);
    }

    void markFirstCreated() {
        // Writes the clicked-ball key, the same key isFirstCreate reads, so isFirstCreate returns
        // true until this has run for the current user.
        SdkPreference.set(clickedBallKey(), true);
    }

    boolean isFirstCreate() {
        return !SdkPreference.get(clickedBallKey(), false);
    }
}
