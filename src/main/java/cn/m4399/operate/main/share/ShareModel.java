/*
 * Handles the network and storage side of sharing. fetchShareInfo posts the user's parameters and
 * parses the reply into a ShareEntity, whose channel lists and messages drive the share screen.
 * Share pictures are cached under mainDir/pictures with a name derived from their url, and
 * saveToGallery copies an already cached picture into the media store. ItemEntity maps each
 * channel func key to an icon resource, and ShareEntity splits channels into detail and picture
 * lists, each with an internal and an external side.
 */
package cn.m4399.operate.main.share;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class ShareModel {
    private static final String shareUrl = "https://share-api.example/openapiv2/share.html";

    static void fetchShareInfo(AlListener<ShareEntity> listener) {
        // The common request parameters get the user's state added before posting; the reply is
        // parsed into a ShareEntity and delivered to the listener.
        Map params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);

        Request.post().api(shareUrl).body(params).execute(ShareEntity.class, listener);
    }

    static void saveImage(final String url, final Bitmap bitmap) {
        // Same url-to-name rule as the share intent, e.g. .../poster.png becomes poster.png and
        // .../img?id=7 becomes img?id=7.jpg; both sides must agree for the cached file to be
        // found.
        String picName = url.substring(url.lastIndexOf("/")).replace("/", "");
        if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
            picName += ".jpg";
        }
        String picDir = AlContext.options().mainDir() + File.separator + "pictures";
        // If the directory cannot be made the picture is simply not cached, with no error
        // reported.
        if (!SdkFileIO.mkdirsIfNeed(picDir)) {
            return;
        }

        File out = new File(picDir, picName);
        try {
            // An existing file is never overwritten, so the first bitmap cached under a name is
            // kept. The data is PNG whatever the extension, and the quality argument is ignored
            // for PNG. Write failures are dropped without a result.
            if (!out.exists()) {
                FileOutputStream fo = new FileOutputStream(out);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);

                fo.flush();
                fo.close();
            }
        } catch (Exception ignored) {
        }
    }

    static void clearPictures() {
        // Remove all pictures.
        String picDir = AlContext.options().mainDir() + File.separator + "pictures";
        SdkFileIO.rm(picDir);
    }

    static void saveToGallery(final Context context, final Bitmap bitmap, final String url, AlListener<Void> listener) {
        // A null bitmap means no download has succeeded.
        if (bitmap == null) {
            listener.onFinished(AlResult.BAD);
            return;
        }

        String picName = url.substring(url.lastIndexOf("/")).replace("/", "");
        if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
            picName += ".jpg";
        }
        String picDir = AlContext.options().mainDir() + File.separator + "pictures";
        File out = new File(picDir, picName);
        // Only a picture already cached under this url's name can be saved; otherwise the listener
        // gets BAD.
        if (!out.exists()) {
            listener.onFinished(AlResult.BAD);
            return;
        }

        // Without write permission nothing is written and the result is BAD.
        if (AlChecker.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                // Inserts an image row with no metadata and writes the bitmap as PNG; the listener
                // result follows compress, and any exception yields BAD.
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new ContentValues());
                OutputStream os = context.getContentResolver().openOutputStream(uri, "rw");
                boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
                listener.onFinished(result ? AlResult.OK : AlResult.BAD);
            } catch (Exception e) {
                listener.onFinished(AlResult.BAD);
                e.printStackTrace();
            }
        } else {
            listener.onFinished(AlResult.BAD);
        }
    }

    /**
     * One share channel: name and func come from JSON, and icon is a drawable resource id picked
     * from func.
     */
    static class ItemEntity implements Serializable {
        int icon;
        String name;
        String func;

        void parse(JSONObject item) {
            name = item.optString("name");
            func = item.optString("func");

            // A func outside these cases leaves icon at 0.
            switch (func) {
                case "make":
                    icon = Res.drawable("m4399_ope_share_generate_icon");
                    break;
                case "save":
                    icon = Res.drawable("m4399_ope_share_save_icon");
                    break;
                case "group":
                    icon = Res.drawable("m4399_ope_share_group_icon");
                    break;
                case "feed":
                    icon = Res.drawable("m4399_ope_share_feed_icon");
                    break;
                case "pm":
                    icon = Res.drawable("m4399_ope_share_pm_icon");
                    break;
                case "wxhy":
                    icon = Res.drawable("m4399_ope_share_wechat_icon");
                    break;
                case "qq":
                    icon = Res.drawable("m4399_ope_share_qq_icon");
                    break;
                case "qzone":
                    icon = Res.drawable("m4399_ope_share_qzone_icon");
                    break;
                case "wxpyq":
                    icon = Res.drawable("m4399_ope_share_wzone_icon");
                    break;
            }
        }
    }

    /**
     * Reply model: four channel lists, the messages shown for missing apps and save results, the
     * picture url, and a raw config string passed on to the share intent.
     */
    static class ShareEntity implements ResponseModel, Serializable {
        ArrayList<ItemEntity> detailsInternal = new ArrayList<>();
        ArrayList<ItemEntity> detailsExternal = new ArrayList<>();
        ArrayList<ItemEntity> picsInternal = new ArrayList<>();
        ArrayList<ItemEntity> picsExternal = new ArrayList<>();
        String title;
        String notGameBox;
        String notWeChat;
        String notQQ;
        String notQZone;
        String saveSuccess;
        String saveFail;
        String shareSuccess;
        String url;

        String config;

        /**
         * Missing keys are skipped, so each list keeps the fixed key order below minus absent
         * entries; e.g. detail.other with only qq and wxhy yields [qq, wxhy].
         */
        private void add(ArrayList<ItemEntity> target, JSONObject jobj) {
            if (jobj != null) {
                ItemEntity item = new ItemEntity();
                item.parse(jobj);
                target.add(item);
            }
        }

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // The reply counts as a success only when the JSONLint checks on a code of 200 and a
            // non-empty result pass.
            return new JSONLint().same(200, "code").notEmpty("result").on(body);
        }

        @Override
        public void parse(JSONObject body) {
            if (body == null) {
                return;
            }

            // Detail channels are feed, group and pm on the internal side, and make plus four app
            // channels on the external side.
            JSONObject detailJobj = body.optJSONObject("detail");
            if (detailJobj != null) {
                // Detail 4399:

                JSONObject internal = detailJobj.optJSONObject("4399");
                if (internal != null) {
                    add(detailsInternal, internal.optJSONObject("feed"));
                    add(detailsInternal, internal.optJSONObject("group"));
                    add(detailsInternal, internal.optJSONObject("pm"));
                }

                // Detail other:

                JSONObject external = detailJobj.optJSONObject("other");
                if (external != null) {
                    add(detailsExternal, external.optJSONObject("make"));
                    add(detailsExternal, external.optJSONObject("qq"));
                    add(detailsExternal, external.optJSONObject("qzone"));
                    add(detailsExternal, external.optJSONObject("wxhy"));
                    add(detailsExternal, external.optJSONObject("wxpyq"));
                }
            }

            // Picture channels replace make with save. url is set only when a pic block exists, so
            // a reply without one leaves url null and submitEntity fails at once.
            JSONObject picJobj = body.optJSONObject("pic");
            if (picJobj != null) {
                // Pictures 4399:

                JSONObject internal = picJobj.optJSONObject("4399");
                if (internal != null) {
                    add(picsInternal, internal.optJSONObject("feed"));
                    add(picsInternal, internal.optJSONObject("group"));
                    add(picsInternal, internal.optJSONObject("pm"));
                }

                // Pictures other:

                JSONObject other = picJobj.optJSONObject("other");
                if (other != null) {
                    add(picsExternal, other.optJSONObject("save"));
                    add(picsExternal, other.optJSONObject("qq"));
                    add(picsExternal, other.optJSONObject("qzone"));
                    add(picsExternal, other.optJSONObject("wxhy"));
                    add(picsExternal, other.optJSONObject("wxpyq"));
                }

                url = picJobj.optString("url");
            }

            // Absent keys give empty strings rather than null once a share block exists.
            JSONObject extras = body.optJSONObject("share");
            if (extras != null) {
                title = extras.optString("title");
                notGameBox = extras.optString("not_gamebox");
                notQQ = extras.optString("not_qq");
                notQZone = extras.optString("not_qq_space");
                notWeChat = extras.optString("not_weixin");
                saveSuccess = extras.optString("save_success");
                saveFail = extras.optString("save_fail");
                shareSuccess = extras.optString("share_success");
            }

            // Kept as the raw string and sent unchanged as the shareData extra.
            config = body.optString("config");
        }
    }
}
