/*
 * Stand-in back end (see Backend): the requests of the main/ jobs: the game's upgrade (the check, and the apk or the
 * xdelta3 patch to download), the quit dialog, the implementation check of dll/, share, comment, account completion,
 * the game protocol and the start-up ad. A test publishes a new version of the game with release(...); the check
 * answers from the version and the md5 of the installed apk that the request carries.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class MainRoutes {
    private static final String RELEASE = "main.release";
    private static final String PATCHES = "main.patches";
    private static final String PROTOCOL = "main.protocol";
    public static final String COMMENT_CYCLE = "main.comment.cycle";

    private MainRoutes() {
    }

    /** A version of the game the back end offers: its apk, and the apk that a patch upgrades from (or null). */
    public static final class Release {
        public final int versionCode;
        public final String versionName;
        public final boolean compel;
        public final byte[] apk;
        public final byte[] base;
        /** The md5 the check announces for the apk: the apk's own unless a test gives a wrong one. */
        public String announcedMd5;

        public Release(int versionCode, String versionName, boolean compel, byte[] apk, byte[] base) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.compel = compel;
            this.apk = apk;
            this.base = base;
            this.announcedMd5 = md5(apk);
        }
    }

    /** Publishes a new version of the game. */
    public static Release release(Backend backend, Release release) {
        backend.state.put(RELEASE, release);
        return release;
    }

    static void install(Backend backend) {
        // The upgrade check: the version the game runs (versioncode) and, from doCheck, the md5 of its apk (md5File).
        // A newer release comes with the whole apk, and with a patch when the game's apk is the release's base.
        backend.on("/openapiv2/check-upgrade.html", call -> {
            Release r = (Release) backend.state.get(RELEASE);
            if (r == null || r.versionCode <= Integer.parseInt(call.param("versioncode", "0"))) {
                return json("code", 610, "message", "当前已是最新版本");
            }
            JSONObject result = json("id", String.valueOf(r.versionCode), "version", r.versionName,
                    "versioncode", r.versionCode, "dateline", 1700000000L + r.versionCode * 86400L,
                    "is_compel", r.compel ? "1" : "0", "applog", "新版本 " + r.versionName + "\r\n修复已知问题",
                    "packag", InitRoutes.device(call).optString("BID", "game"), "md5_file", r.announcedMd5,
                    "size", r.apk.length + "B", "size_byte", r.apk.length, "downurl", "https://api.example/upgrade/apk");
            String from = call.param("md5File");
            if (r.base != null && from.equals(md5(r.base))) {
                byte[] patch = patches(backend).computeIfAbsent(from + "-" + r.versionCode, k -> diff(r.base, r.apk));
                result.put("patch", "https://api.example/upgrade/patch?from=" + from + "&to=" + r.versionCode)
                        .put("patchSize", patch.length + "B")
                        .put("patchSizeByte", patch.length).put("patchMd5", md5(patch));
            }
            return InitRoutes.ok(result);
        });
        backend.on("/upgrade/apk", call -> {
            Release r = (Release) backend.state.get(RELEASE);
            return r == null ? null : r.apk;
        });
        backend.on("/upgrade/patch", call -> patches(backend).get(call.param("from") + "-" + call.param("to")));

        // The quit dialog: a signed-in user is shown the game's places (forum, gifts, coupons, guides, events), anyone
        // else the plain question; the left button quits, the right one stays.
        backend.on("/openapiv2/exit-index.html", call -> {
            String game = "游戏" + InitRoutes.device(call).optString("GAME_KEY");
            JSONArray list = new JSONArray();
            if (backend.user(call.param("state")) != null) {
                String[] titles = {"论坛", "礼包", "优惠券", "攻略", "活动"};
                for (int type = 1; type <= titles.length; type++) {
                    list.put(json("type", type, "title", titles[type - 1], "desc", game + "的" + titles[type - 1],
                            "key", "exit_" + type, "action_type", "web",
                            "action_args", json("url", "https://gamebox.example/" + type + ".html")));
                }
            }
            return InitRoutes.ok(json("title", "确定要离开" + game + "吗？", "empty_title", "确定要退出" + game + "吗？",
                    "isEmpty", list.length() == 0 ? 1 : 0, "list", list,
                    "left_button", json("name", "狠心离开", "func", "quit"),
                    "right_button", json("name", "再玩一会", "func", "stay")));
        });
        // Share: the channels of the game box (detail, and with a picture) and of other apps, for a signed-in user.
        backend.on("/openapiv2/share.html", call -> {
            JSONObject user = backend.user(call.param("state"));
            if (user == null) {
                return json("code", 403, "message", "登录后才能分享");
            }
            String key = InitRoutes.device(call).optString("GAME_KEY");
            backend.on("/share/" + key + ".png", picture -> png());
            JSONObject box = json("feed", channel("动态", "feed"), "group", channel("群组", "group"), "pm", channel("私信", "pm"));
            return InitRoutes.ok(json(
                    "detail", json("4399", box, "other", json("make", channel("生成图片", "make"), "qq", channel("QQ", "qq"),
                            "wxhy", channel("微信", "wxhy"))),
                    "pic", json("4399", box, "other", json("save", channel("保存", "save"), "qq", channel("QQ", "qq")),
                            "url", "https://share-api.example/share/" + key + ".png"),
                    "share", json("title", "分享游戏" + key + "给好友", "not_gamebox", "请先安装游戏盒", "not_qq", "请先安装QQ",
                            "not_qq_space", "请先安装QQ", "not_weixin", "请先安装微信", "save_success", "已保存到相册",
                            "save_fail", "保存失败", "share_success", "分享成功"),
                    "config", json("game_key", key, "uid", user.optString("uid")).toString()));
        });

        // Comment: whether the user has commented the game (kept under "main.commented" by uid), and the prompt to
        // comment, asked for by the user (type 1, "manual") or by the SDK (type 2, "auto"), which comes again after its
        // cycle: a day, unless a test puts other seconds under "main.comment.cycle".
        backend.on("/openapiv2/comment-check.html", call -> {
            JSONObject user = backend.user(call.param("state"));
            boolean commented = user != null && commented(backend).contains(user.optString("uid"));
            return json("code", 200, "message", commented ? "您已经评论过了" : "还没有评论", "result", commented);
        });
        backend.on("/openapiv2/comment.html", call -> {
            if (backend.user(call.param("state")) == null) {
                return json("code", 403, "message", "登录后才能评论");
            }
            String key = InitRoutes.device(call).optString("GAME_KEY");
            JSONObject prompt = json("times", 2, "total_times", 3,
                    "cycle", backend.state.getOrDefault(COMMENT_CYCLE, 86400),
                    "content", "喜欢游戏" + key + "吗？给个评价吧", "btn_x", json(),
                    "buttons", new JSONArray().put(channel("去评论", "comment")).put(channel("不再提示", "refuse"))
                            .put(channel("下次再说", "later")));
            return InitRoutes.ok(json("2".equals(call.param("type")) ? "auto" : "manual", prompt,
                    "comment", json("not_comment", "还没有评论哦", "comment_success", "感谢您的评价")));
        });

        // Account completion of a channel user: done once a phone is bound to the user (UserModel phoneBound 2),
        // else the step that binds one, which may be skipped or closed.
        backend.on("/openapiv2/flex-index.html", call -> {
            JSONObject user = backend.user(call.param("state"));
            if (user == null) {
                return json("code", 403, "message", "登录状态已失效");
            }
            if (user.optInt("phoneBound") == 2) {
                return InitRoutes.ok(json("status", 1));
            }
            return InitRoutes.ok(json("status", 0, "config", json("title", "完善帐号", "content", "请为帐号" + user.optString("uid")
                    + "绑定手机", "tips", "绑定后可用手机登录", "btn_skip", channel("跳过", "skip"), "btn_x", channel("", "close"),
                    "buttons", new JSONArray().put(channel("绑定手机", "bind").put("url", new JSONArray().put(json("type", "phone",
                            "value", "https://api.gamecenter.example/phone.html?state=" + call.param("state"))))))));
        });

        // The game protocol: its version is kept under "main.protocol" (2 unless a test publishes another); a game
        // that agreed to it (the version it sends) is not asked again. The agreements are kept by uid.
        backend.on("/openapiv2/gameProtocol-index.html", call -> {
            int version = (Integer) backend.state.getOrDefault(PROTOCOL, 2);
            if (Integer.parseInt(call.param("version", "0")) >= version) {
                return json("code", 160001, "message", "已同意最新的游戏协议");
            }
            String game = "游戏" + InitRoutes.device(call).optString("GAME_KEY");
            return InitRoutes.ok(json("version", version, "title", game + "用户协议",
                    "content", "欢迎来到" + game + "，请阅读第" + version + "版用户协议", "cancel_button", "同意",
                    "confirm_button", "不同意", "reject_content", "不同意协议将无法进入游戏", "reject_cancel_button", "再看看",
                    "reject_confirm_button", "退出游戏"));
        });
        backend.on("/openapiv2/gameProtocol-agree.html", call -> {
            agreements(backend).put(call.param("uid"), Integer.parseInt(call.param("version")));
            return json("code", 200, "message", "success");
        });

        // The start-up ads a test published (publishAd) for the game, shown to a signed-in user, and their picture.
        backend.on("/openapiv2/startupAd-index.html", call -> {
            JSONArray ads = new JSONArray();
            String key = InitRoutes.device(call).optString("GAME_KEY");
            if (backend.user(call.param("state")) != null && ads(backend).contains(key)) {
                ads.put(json("id", "ad" + key, "activity_id", "1", "image", "https://api.example/ad/startup.png",
                        "enter", json("key", "ad" + key, "action_type", "web", "action_args",
                                json("url", "https://gamebox.example/ad.html"))));
            }
            return json("code", 200, "message", "success", "result", ads);
        });
        backend.on("/ad/startup.png", call -> png());

        // The check for a newer implementation of dll/: none is published, so the SDK keeps its built-in one.
        backend.on("/dll-check.html", call -> json("code", 404, "message",
                "没有 " + call.param("interfaceClass") + " 的外部实现"));
    }

    private static JSONObject channel(String name, String func) {
        return json("name", name, "func", func);
    }

    /** Publishes a start-up ad for the game of this key. */
    public static void publishAd(Backend backend, String gameKey) {
        ads(backend).add(gameKey);
    }

    @SuppressWarnings("unchecked")
    private static Set<String> ads(Backend backend) {
        return (Set<String>) backend.state.computeIfAbsent("main.ads", k -> ConcurrentHashMap.newKeySet());
    }

    /** The uids of the users who commented the game. */
    @SuppressWarnings("unchecked")
    public static Set<String> commented(Backend backend) {
        return (Set<String>) backend.state.computeIfAbsent("main.commented", k -> ConcurrentHashMap.newKeySet());
    }

    /** The version of the game protocol each user (by uid) agreed to. */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> agreements(Backend backend) {
        return (Map<String, Integer>) backend.state.computeIfAbsent("main.agreements", k -> new ConcurrentHashMap<String, Integer>());
    }

    /** A small picture, a png. */
    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, byte[]> patches(Backend backend) {
        return (Map<String, byte[]>) backend.state.computeIfAbsent(PATCHES, k -> new ConcurrentHashMap<String, byte[]>());
    }

    /** The xdelta3 patch that turns {@code from} into {@code to}, made by Debian's xdelta3. */
    static byte[] diff(byte[] from, byte[] to) {
        try {
            File dir = Files.createTempDirectory("upgrade").toFile();
            File source = new File(dir, "source");
            File target = new File(dir, "target");
            File patch = new File(dir, "patch");
            Files.write(source.toPath(), from);
            Files.write(target.toPath(), to);
            Process p = new ProcessBuilder("xdelta3", "-e", "-f", "-s", source.getPath(), target.getPath(), patch.getPath())
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("xdelta3 failed");
            }
            return Files.readAllBytes(patch.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
