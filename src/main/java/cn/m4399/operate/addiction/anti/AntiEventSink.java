/*
 * Declares the receiver of real-name anti-addiction events. Each event handler takes the event's
 * model together with a tracking map. The interface also has calls to enable, pause, freeze,
 * resume and stop the receiver, and queries for its state and whether it is active.
 */
package cn.m4399.operate.addiction.anti;

import cn.m4399.operate.ActionItem;
import cn.m4399.operate.LoginPageConfig;
import cn.m4399.operate.Notice;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupModel;
import cn.m4399.operate.fv.AlertInfo;
import cn.m4399.operate.fv.FaceVerifyInfo;

import java.util.Map;

/**
 * 实名防沉迷事件接收器。
 */
interface AntiEventSink {
    void reset();

    void onFloatViewEvent(AlertInfo detail, Map<String, Object> track);

    void onFloatWindowEvent(FaceVerifyInfo info, Map<String, Object> track);

    void onAlertEvent(ActionItem model, Map<String, Object> track);

    /**
     * Besides the model and tracking map, this call receives the countdown config and an int
     * result code.
     */
    void onAlertResult(ActionItem model, Map<String, Object> track,
            PopupConfig.CountdownConfig config, int resultCode);

    void onLoginEvent(PageConfig model, Map<String, Object> track);

    void onConfigEvent(PopupModel model, Map<String, Object> track);

    void onUpdateEvent(Notice model, Map<String, Object> track);

    void onReportEvent(LoginPageConfig model, Map<String, Object> track);

    /**
     * Takes only a tracking map, with no model.
     */
    void onParams(Map<String, Object> track);

    void setEnabled(boolean enabled);

    void pause();

    void setFrozen(boolean frozen);

    int getState();

    void resume();

    void stop();

    boolean isActive();
}
