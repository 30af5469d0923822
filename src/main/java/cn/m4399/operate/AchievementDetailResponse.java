/*
 * Parses an achievement detail reply into two optional parts: rarity counts from
 * achievement_rarity and the player's progress from user_achievement. Each part is created only
 * when its JSON object is present, so callers must expect either field to stay null.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AchievementDetailResponse implements ResponseModel {

    public AchievementDetail.RarityStatistics rarity;
    public AchievementDetail.PersonalAchieve personal;

    @Override
    public void parse(JSONObject json) {
        JSONObject rarityJSON = json.optJSONObject("achievement_rarity");
        if (rarityJSON != null) {
            rarity = new AchievementDetail.RarityStatistics();
            rarity.countAll = rarityJSON.optInt("count_all");
            rarity.countCompleted = rarityJSON.optInt("count_completed");
        }

        JSONObject achieveJSON = json.optJSONObject("user_achievement");
        if (achieveJSON != null) {
            personal = new AchievementDetail.PersonalAchieve();
            long time = achieveJSON.optLong("complete_time");
            int currentSteps = achieveJSON.optInt("step");
            String completeTime = "0";
            // complete_time is read as seconds; 0 or a missing key keeps "0", otherwise it is
            // multiplied by 1000 into milliseconds and formatted in the device's default time
            // zone.
            if (time != 0) {
                Date achieveDate = new Date(1000L * time);
                SimpleDateFormat sdf =
                        new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                completeTime = sdf.format(achieveDate);
            }
            personal.achieveTime = completeTime;
            personal.currentSteps = String.valueOf(currentSteps);
        }
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        // Only the HTTP status decides success; the body is not inspected.
        return statusCode == 200;
    }
}
