package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches the tips of the video pages, a label of the server.
 */
public class VideoTipsLoader {
    private static final String LABEL_URL = "https://m.4399api.com/openapiv2/label-index.html";
    private static final String KEY_VIDEO_TIPS = "sdk_video_tips";

    public static void fetchTips(AlListener<VideoTips> listener) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        // The server returns the label stored under this key.
        params.put("key", KEY_VIDEO_TIPS);
        Request.post().api(LABEL_URL).body(params).execute(VideoTips.class, listener);
    }

    public static class VideoTips implements ResponseModel {
        /**
         * Shown on the edit page.
         */
        public String editTips;
        /**
         * The shortest video, in seconds, that can be shared to the game box.
         */
        public int shareTime;
        /**
         * Shown when a video is too short to share.
         */
        public String shareTips;

        @Override
        public boolean isSuccess(int status, JSONObject data) {
            // Success is judged by the body's code 200, not by the HTTP status.
            return data.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject data) {
            editTips = data.optString("edit_tips");
            // Missing fields parse as "" and 0.
            shareTime = data.optInt("share_time");
            shareTips = data.optString("share_tips");
        }
    }
}
