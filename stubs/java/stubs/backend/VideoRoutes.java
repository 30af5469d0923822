/*
 * Stand-in back end (see Backend): the requests of screen recording and video editing. The ffmpeg library that
 * FfmpegSoLoader asks for is Debian's libavutil of this machine (installed with the ffmpeg package), a real ffmpeg
 * library that this JVM can load; the stand-in cannot sign its MD5 with the maker's private key, so its answer
 * carries no signature and the loader's own check refuses it. The video tips are a label of the server.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

public final class VideoRoutes {
    static final String LIBRARY_PATH = "/openapiv2/abiLoad-file.html";

    private VideoRoutes() {
    }

    static void install(Backend backend) {
        backend.on("/openapiv2/abiLoad-get.html", call -> {
            File library = library();
            String md5 = md5(library);
            return json("code", 200, "message", "success", "result", json(
                    "md5", md5,
                    "url", "https://" + call.host + LIBRARY_PATH + "?type=" + call.param("type"),
                    "isUpgrade", md5.equals(call.param("md5")) ? 0 : 1,
                    "time", String.valueOf(library.lastModified() / 1000),
                    "sign", ""));
        });
        backend.on(LIBRARY_PATH, call -> Files.readAllBytes(library().toPath()));
        backend.on("/openapiv2/label-index.html", "key", "sdk_video_tips", call -> json("code", 200,
                "message", "success", "result", json(
                        "edit_tips", "拖动两端选择要保留的片段",
                        "share_time", 5,
                        "share_tips", "视频不足5秒，无法分享")));
    }

    /**
     * The ffmpeg library served: Debian's libavutil of this machine.
     */
    public static File library() {
        File[] dirs = new File("/usr/lib").listFiles(File::isDirectory);
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File[] libs = dir.listFiles((d, name) -> name.matches("libavutil\\.so\\.\\d+"));
            if (libs != null && libs.length > 0) {
                return libs[0];
            }
        }
        throw new IllegalStateException("no libavutil: install Debian's ffmpeg");
    }

    public static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            digest.update(Backend.readAll(in));
        }
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
