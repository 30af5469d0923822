/*
 * Turns a response holding a "list" array into AchievementDetail objects in the public
 * achievements field. isSuccess accepts only code 200. parse walks the array once, copying each
 * entry's id, hidden flag, target steps, rarity counts, name and, when present, the user's own
 * progress. An entry whose read raises JSONException is dropped, and the rest of the list still
 * parses.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementListResponse implements ResponseModel {
    /**
     * Replaced by a fresh list each time parse finds a list array; left as it is when the array is
     * absent.
     */
    public List<AchievementDetail> achievements = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject context) {
        return code == 200;
    }

    @Override
    public void parse(JSONObject context) {
        JSONArray list = context.optJSONArray("list");
        // A missing or non-array "list" keeps the previous contents of achievements instead of
        // clearing them.
        if (list == null) {
            return;
        }
        achievements = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            AchievementDetail achievementDetail = new AchievementDetail();
            try {
                JSONObject o = (JSONObject) list.get(i);
                if (o == null) {
                    continue;
                }
                achievementDetail.id = o.optString("achievement_id");
                // Any nonzero is_hide, not just 1, marks the achievement hidden; a missing key
                // reads as 0, so it shows.
                achievementDetail.isHide = o.optInt("is_hide") == 0 ? false : true;
                achievementDetail.totalStepCounted = o.optInt("target_step");
                JSONObject rarityObj = o.optJSONObject("achievement_rarity");
                // A rarity object is attached to every added entry, with zero counts when
                // achievement_rarity is absent, so readers need no null check here.
                AchievementDetail.RarityStatistics rarityStatistics = new AchievementDetail.RarityStatistics();
                if (rarityObj != null) {
                    rarityStatistics.countCompleted = rarityObj.optInt("count_completed");
                    rarityStatistics.countAll = rarityObj.optInt("count_all");
                }
                achievementDetail.rarityStatistics = rarityStatistics;
                achievementDetail.name = o.optString("achievement_name");
                JSONObject userAchievementObj = o.optJSONObject("user_achievement");
                // personalAchieve stays unset for achievements that have no user_achievement
                // record.
                if (userAchievementObj != null) {
                    long completeTimeNum = userAchievementObj.optLong("complete_time");
                    int stepNum = userAchievementObj.optInt("step");
                    String completeTime = "0";
                    // complete_time is in seconds; 0 means not completed and keeps the text "0".
                    // Otherwise, for example, 1700000000 becomes 1700000000000 ms and is formatted
                    // as yyyy/MM/dd HH:mm:ss in the device's default time zone.
                    if (completeTimeNum != 0) {
                        Date d = new Date(completeTimeNum * 1000);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                        completeTime = sdf.format(d);
                    }
                    AchievementDetail.PersonalAchieve personalAchieve = new AchievementDetail.PersonalAchieve();
                    personalAchieve.achieveTime = completeTime;
                    personalAchieve.currentSteps = String.valueOf(stepNum);
                    achievementDetail.personalAchieve = personalAchieve;
                }
                achievements.add(achievementDetail);
            } catch (JSONException e) {
                continue;
            }
        }
    }
}
