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

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MainRoutes {
    private static final String RELEASE = "main.release";
    private static final String PATCHES = "main.patches";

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
                byte[] patch = patches(backend).computeIfAbsent(from, k -> diff(r.base, r.apk));
                result.put("patch", "https://api.example/upgrade/patch?from=" + from).put("patchSize", patch.length + "B")
                        .put("patchSizeByte", patch.length).put("patchMd5", md5(patch));
            }
            return InitRoutes.ok(result);
        });
        backend.on("/upgrade/apk", call -> {
            Release r = (Release) backend.state.get(RELEASE);
            return r == null ? null : r.apk;
        });
        backend.on("/upgrade/patch", call -> patches(backend).get(call.param("from")));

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
        // The check for a newer implementation of dll/: none is published, so the SDK keeps its built-in one.
        backend.on("/dll-check.html", call -> json("code", 404, "message",
                "没有 " + call.param("interfaceClass") + " 的外部实现"));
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
