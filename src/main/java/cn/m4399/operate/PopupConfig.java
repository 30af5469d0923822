/*
 * Parses the popup configuration reply into typed fields. Each entry of pop_config is routed by
 * its type code into one slot, countdown entries are grouped by moment, an offline object fills
 * offlinePopup, and other_popups is read into a map keyed by id. Afterwards the popup, float and
 * tip slots are added to that map under their ids when no entry with the same id exists, so
 * lookups by id can find them too.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import cn.m4399.operate.fv.AlertInfo;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FvConfig;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupConfig implements ResponseModel {

    /**
     * True only when verify_status and idcard_status are both 1; a missing key counts as 0, so
     * e.g. 1 and 0 gives false.
     */
    public boolean verified;
    public ActionItem popup;
    public Notice floatPopup;
    public PageConfig tipPopup;
    public ActionItem offlinePopup;
    public CountdownConfig countdown;
    public Map<String, Object> otherPopups;
    public LoginPageConfig bannerPopup;
    public PopupModel dialogPopup;
    public AlertInfo ticketPopup;
    public FaceVerifyInfo cardPopup;

    /**
     * interval, token and timeRemaining default to 0 or an empty string when their keys are
     * absent.
     */
    public int interval;
    public String token;
    public int timeRemaining;

    @Override
    public void parse(JSONObject json) {
        token = json.optString("token");
        interval = json.optInt("interval");
        timeRemaining = json.optInt("time_remaining");

        verified = json.optInt("verify_status", 0) == 1 && json.optInt("idcard_status", 0) == 1;

        JSONArray popupsJSON = json.optJSONArray("pop_config");
        // Entries that are not objects are skipped, and type codes outside 1 to 7 are ignored.
        // When two entries share a type, the later one replaces the earlier in its slot.
        if (popupsJSON != null && popupsJSON.length() > 0) {
            for (
                    int i = 0, size = popupsJSON.length(); i < size; i++) {
                JSONObject itemJSON = popupsJSON.optJSONObject(i);
                if (itemJSON == null) {
                    continue;
                }
                int type = itemJSON.optInt("type");
                switch (type) {
                    case 1:
                        popup = new ActionItem();
                        popup.parseJson(itemJSON);
                        break;
                    case 2:
                        floatPopup = new Notice();
                        floatPopup.parse(itemJSON);
                        break;
                    case 3:
                        tipPopup = new PageConfig();
                        tipPopup.parse(itemJSON);
                        break;
                    case 4:
                        bannerPopup = new LoginPageConfig();
                        bannerPopup.parse(itemJSON);
                        break;
                    case 5:
                        dialogPopup = new PopupModel();
                        dialogPopup.parse(itemJSON);
                        break;
                    case 6:
                        ticketPopup = new AlertInfo();
                        ticketPopup.parseJson(itemJSON);
                        break;
                    case 7:
                        cardPopup = new FaceVerifyInfo();
                        cardPopup.parseInfo(itemJSON);
                        break;
                }
            }
        }

        JSONArray timingJSON = json.optJSONArray("countdown");
        if (timingJSON != null && timingJSON.length() > 0) {
            // Left null when the countdown array is absent or empty.
            countdown = new CountdownConfig();
            countdown.parseItems(timingJSON);
        }

        // 离线弹窗内容
        JSONObject offlineJSON = json.optJSONObject("offline");
        // A type other than 1 leaves offlinePopup unset; other_popups is still read.
        if (offlineJSON != null) {
            int type = offlineJSON.optInt("type");
            if (type == 1) {
                offlinePopup = new ActionItem();
                offlinePopup.parseJson(offlineJSON);
            }
        }

        JSONObject othersJSON = json.optJSONObject("other_popups");
        // Created before reading other_popups so the field is set even when that key is missing.
        otherPopups = new HashMap<>();
        if (othersJSON != null) {
            Iterator<String> ids = othersJSON.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject itemJSON = othersJSON.optJSONObject(id);
                if (itemJSON == null) return;

                // Type codes here differ from pop_config: 1 gives an ActivityNotice instead of an
                // ActionItem, 5 gives an ActionItem, and 8 is accepted only here; other codes add
                // nothing.
                int type = itemJSON.optInt("type");
                if (type == 1) {
                    ActivityNotice activeItem = new ActivityNotice();
                    activeItem.parseJson(itemJSON);
                    otherPopups.put(id, activeItem);
                } else if (type == 2) {
                    Notice noticeItem = new Notice();
                    noticeItem.parse(itemJSON);
                    otherPopups.put(id, noticeItem);
                } else if (type == 3) {
                    PageConfig pageItem = new PageConfig();
                    pageItem.parse(itemJSON);
                    otherPopups.put(id, pageItem);
                } else if (type == 4) {
                    LoginPageConfig bannerItem = new LoginPageConfig();
                    bannerItem.parse(itemJSON);
                    otherPopups.put(id, bannerItem);
                } else if (type == 5) {
                    ActionItem action = new ActionItem();
                    action.parseJson(itemJSON);
                    otherPopups.put(id, action);
                } else if (type == 6) {
                    AlertInfo alert = new AlertInfo();
                    alert.parseJson(itemJSON);
                    otherPopups.put(id, alert);
                } else if (type == 7) {
                    FaceVerifyInfo cardInfo = new FaceVerifyInfo();
                    cardInfo.parseInfo(itemJSON);
                    otherPopups.put(id, cardInfo);
                } else if (type == 8) {
                    FvConfig fvConfig = new FvConfig();
                    fvConfig.parseJson(itemJSON);
                    otherPopups.put(id, fvConfig);
                }
            }
        }

        // 补充到 otherPopups，已有的 id 不覆盖
        if (popup != null && !TextUtils.isEmpty(popup.id) && !otherPopups.containsKey(popup.id)) {
            // A popup with an empty id is left out of the map and stays reachable only through its
            // own field.
            otherPopups.put(popup.id, popup);
        }
        if (floatPopup != null && !TextUtils.isEmpty(floatPopup.id) && !otherPopups.containsKey(floatPopup.id)) {
            otherPopups.put(floatPopup.id, floatPopup);
        }
        // The tip slot is keyed by its pageId rather than an id field.
        if (tipPopup != null && !TextUtils.isEmpty(tipPopup.pageId) && !otherPopups.containsKey(tipPopup.pageId)) {
            otherPopups.put(tipPopup.pageId, tipPopup);
        }
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        // Success is judged on the HTTP status alone.
        return statusCode == 200;
    }

    public static class CountdownConfig {

        /**
         * moments keeps every moment in array order, duplicates included, while popupsByMoment
         * keeps one notice per moment, the later one on a clash; e.g. two items at moment 30 give
         * moments [30, 30] and the second notice.
         */
        public SparseArray<Notice> popupsByMoment = new SparseArray<>();
        public List<Integer> moments = new ArrayList<>();

        // 仅解析 type 为 2 的项
        private void parseItems(JSONArray albumJSON) {
            for (
                    int i = 0, size = albumJSON.length(); i < size; i++) {
                JSONObject itemJSON = albumJSON.optJSONObject(i);
                if (itemJSON == null) continue;

                int type = itemJSON.optInt("type");
                if (type != 2) continue;

                // An item without a moment is stored under -1.
                int moment = itemJSON.optInt("moment", -1);
                Notice bannerItem = new Notice();
                bannerItem.parse(itemJSON);
                moments.add(moment);
                popupsByMoment.put(moment, bannerItem);
            }
        }
    }
}
