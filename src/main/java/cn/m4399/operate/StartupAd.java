/*
 * fetchAds posts the provider params, plus the user state, to the ad endpoint. On success it
 * replaces the shared static ads list and caches each image. showSplash later reads that list and
 * shows only the first ad, only once, and only after its local path has been set. Whether or not a
 * splash appears, showSplash runs the comment check once.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches startup ads, caches their images locally, and shows the first one as a splash before the
 * comment provider checks for its prompt.
 */
public class StartupAd {

    private static final String AD_URL = "https://api.example/openapiv2/startupAd-index.html";

    static final String PNG_EXT = "png";
    static final String GIF_EXT = "gif";


    /**
     * Shared loader: GIFs are written to files, while PNGs go through its bitmap cache.
     */
    static final ImageLoader2 FILE_CACHE = new ImageLoader2();
    /**
     * Each successful fetch replaces the whole list, so the shown flags start over on the new
     * items.
     */
    static List<AdResponse.AdItem> ads = new ArrayList<>();

    /**
     * Loops over the parameter but writes through StartupAd.ads; fetchAds passes that same list,
     * so a removal affects both.
     */
    private static void cacheAds(List<AdResponse.AdItem> ads) {
        for (int i = 0; i < ads.size(); i++) {
            String url = ads.get(i).imageUrl;

            // The type is chosen by URL suffix, so a URL such as a.png?x=1 matches neither type
            // and is removed.
            if (url.endsWith(GIF_EXT)) {
                // GIF i is saved as special_shaped/i_shaped.gif under the external files dir;
                // after a removal the indexes shift, so names follow the current position.
                String imgPath = SdkFileIO.join(SdkFileIO.join(AlContext.appContext()
                        .getExternalFilesDir(null).getAbsolutePath(), "special_shaped"), i + "_shaped.gif");

                FILE_CACHE.downloadToFile(imgPath, url);
                StartupAd.ads.get(i).setLocalPath(imgPath);
            } else if (url.endsWith(PNG_EXT)) {
                FILE_CACHE.fetchAndCacheBitmap(url);
                // For a PNG, localPath holds the remote URL itself rather than a file path.
                StartupAd.ads.get(i).setLocalPath(url);
            } else {
                // Other types are dropped, and i-- makes the next check look at the item that
                // moved into slot i. For example, in [png, jpg, gif] the jpg at index 1 is
                // removed, and the gif moves to index 1 and is still handled.
                StartupAd.ads.remove(i);
                i--;
            }
        }
    }

    public static void fetchAds() {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        // Adds state to the map returned by getParams before posting it.
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        Request.post()
                .api(AD_URL)
                .body(params)
                .execute(AdResponse.class, new AlListener<AdResponse>() {

                    @Override
                    public void onFinished(AlResult<AdResponse> result) {
                        // Needs both success and code 200; any other result leaves the previous
                        // list and its flags as they were.
                        if (result.success() && result.code() == 200) {
                            ads = result.data().ads;
                            cacheAds(ads);
                        }
                    }
                });
    }

    public static void showSplash(Activity activity) {
        // Needs an item, a cached path and a first ad not yet shown; shown is set before the
        // dialog opens, so a later call skips straight to the comment check.
        if (ads.size() > 0 &&
                !TextUtils.isEmpty(ads.get(0).localPath) &&
                !ads.get(0).shown) {
            ads.get(0).shown = true;

            SplashDialog splash = new SplashDialog(
                    activity,
                    "about:blank",
                    2,
                    new AbsDialog.Builder()
                            .layout(Res.layout("m4399_ope_special_shaped_dialog"))
                            .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
            splash.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Either branch starts the comment check exactly once: after the splash is
                    // dismissed, or at once when there is no splash.
                    ProviderHub.getInstance().commentProvider.checkComment();
                }
            });
            splash.show();
        } else {
            ProviderHub.getInstance().commentProvider.checkComment();
        }
    }

    static class AdResponse implements ResponseModel {
        List<AdItem> ads = new ArrayList<>();

        @Override
        public void parse(JSONObject json) {
            // A missing result array leaves the list empty, and entries that are not objects are
            // skipped.
            JSONArray data = json.optJSONArray("result");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject ad = data.optJSONObject(i);
                if (ad != null) {
                    ads.add(new AdItem(
                            ad.optString("id"),
                            ad.optString("activity_id"),
                            ad.optString("image"),
                            ad.optJSONObject("enter")));
                }
            }
        }

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // Counts as success only with status 200 and a non-null body.
            return statusCode == 200 && json != null;
        }

        static class AdItem {
            String adId;
            String activityId;
            String imageUrl;
            JSONObject enter;

            /**
             * localPath and shown are set by this class after parsing; they are not read from the
             * response.
             */
            String localPath;
            boolean shown;

            AdItem(String adId, String activityId, String imageUrl, JSONObject enter) {
                this.adId = adId;
                this.activityId = activityId;
                this.imageUrl = imageUrl;
                this.enter = enter;
            }

            void setLocalPath(String path) {
                this.localPath = path;
            }
        }
    }
}
