package cn.m4399.operate.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;

import cn.m4399.operate.FfmpegSoLoader;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.VideoRecordStorage;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.backend.VideoRoutes;

/**
 * What the tests of recording and editing need from the device and the machine: the system's consent to
 * capture the screen, the services the code starts, and real videos made and measured with Debian's ffmpeg.
 */
public final class VideoFixture {
    private VideoFixture() {
    }

    /**
     * Runs the main thread's work due in the next ms milliseconds, a frame (16 ms) passing after each task, so
     * that animations driven by posting themselves (the floating control's snap to the edge) come to an end.
     */
    public static void pump(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The end is measured on the main thread's clock, not the wall clock.
        long end = SystemClock.uptimeMillis() + ms;
        // At most 5000 tasks, so an animation that keeps reposting itself cannot loop forever.
        for (int i = 0; i < 5000; i++) {
            Duration next = looper.getNextScheduledTaskTime();
            // A zero time means the queue is empty; tasks due after the end are left queued.
            if (next.isZero() || next.toMillis() > end) {
                break;
            }
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
        // An empty or early-drained queue still moves the clock to exactly the end, e.g. pump(100)
        // with nothing queued advances 100 ms. Overshoot from the 16 ms steps is never rewound.
        if (SystemClock.uptimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        }
    }

    /**
     * Waits until the condition holds, the main thread's clock running as the real one does (work posted
     * with a delay comes due); fails after 20 seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of 20 ms on the main clock plus 20 ms of real sleep. The sleep lets
        // background threads make progress.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            pump(20);
            Thread.sleep(20);
        }
        // One last check after the loop, so a condition met in the final round still passes.
        assertTrue("timed out", condition.call());
    }

    /**
     * The recorder as a fresh start of the app has it: idle, with its storage on this test's files and no
     * floating control.
     */
    public static RecordContainer freshRecorder() throws Exception {
        set(SuspensionManager.getInstance(), "controller", null);
        // The singletons outlive a test, so their fields are reset by reflection. Each name must
        // match a field declared on that exact class.
        RecordContainer container = RecordContainer.getInstance();
        set(container, "storage", new VideoRecordStorage());
        set(container, "state", RecordContainer.STATE_IDLE);
        set(container, "lifecycleCallback", null);
        return container;
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField sees only the runtime class's own fields and throws
        // NoSuchFieldException for inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * The ffmpeg library as an earlier download left it: the file (the one the stand-in back end serves) and
     * the loader's record of it. Forgets that this process has already loaded one.
     */
    public static void keepLibrary() throws Exception {
        File library = VideoRoutes.library();
        String md5 = VideoRoutes.md5(library);
        // The kept copy is named after its md5, under the app's files directory.
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "operate/ffmpeg/ffmpeg_" + md5 + ".so");
        kept.getParentFile().mkdirs();
        // Without REPLACE_EXISTING this throws if the file is already there.
        Files.copy(library.toPath(), kept.toPath());
        SdkPreference.set("ffmpeg_so_path", kept.getPath());
        SdkPreference.set("ffmpeg_so_md5", md5);
        // Otherwise the loader would treat the library as already loaded and never look at the
        // kept copy.
        forgetLoadedLibrary();
    }

    /**
     * A fresh process: no ffmpeg library loaded yet.
     */
    public static void forgetLoadedLibrary() throws Exception {
        // sLoaded is a static AtomicBoolean; setting it to false is all a new process would differ
        // in.
        Field loaded = FfmpegSoLoader.class.getDeclaredField("sLoaded");
        loaded.setAccessible(true);
        ((AtomicBoolean) loaded.get(null)).set(false);
    }

    /**
     * The device's H.264 encoder, which the recorder sizes its video for.
     */
    public static void addVideoEncoder() {
        // The 16×16 size only carries the MIME type; max-width and max-height of 1920 bound what
        // the recorder may choose.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16);
        format.setInteger("max-width", 1920);
        format.setInteger("max-height", 1920);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        // Surface colour format means the encoder takes a Surface as input, as screen capture
        // feeds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /**
     * The result the system's screen-capture consent screen gives back: it carries the projection the
     * system grants (here one that grants everything and captures nothing).
     */
    public static Intent captureConsent() {
        final Binder binder = new Binder();
        // The proxy answers every boolean with true and every int with 0. asBinder returns the
        // binder, and everything else, void or object, returns null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return true;
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    return method.getName().equals("asBinder") ? binder : null;
                });
        // Attaching the interface makes queryLocalInterface on this binder return the proxy, so
        // asInterface uses it in-process without a transaction.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /**
     * The service intents the code has started since the last call, in order.
     */
    public static List<Intent> startedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> intents = new ArrayList<>();
        // getNextStartedService consumes what it returns, so each call yields only intents started
        // since the last one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    /**
     * A video of the given length in milliseconds (a test pattern with a tone), made with ffmpeg.
     */
    public static File makeVideo(File file, long durationMs) throws Exception {
        file.getParentFile().mkdirs();
        // Seconds as a decimal, e.g. 6000 ms gives "6.0" and 1500 ms gives "1.5".
        String seconds = String.valueOf(durationMs / 1000.0);
        // -nostdin keeps ffmpeg off the test's input, -y overwrites an existing file, and
        // -shortest ends at the shorter of picture and tone.
        run("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25:duration=" + seconds, "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-shortest", "-y", file.getPath());
        return file;
    }

    /**
     * A video of the given length kept in the video table as a finished recording is, the device's decoder
     * reading its length and first frame; returns its path.
     */
    public static String keepVideo(RecordContainer container, long durationMs) throws Exception {
        String path = container.storage.newVideoPath();
        makeVideo(new File(path), durationMs);
        // The shadow retriever never reads the file; the length and the frame at time 0 are
        // registered under this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        // The record is added asynchronously, so the count before it is taken for the wait to
        // compare against.
        int before = container.storage.listRecords().length;
        container.storage.generateThumbnail(path, 0);
        await(() -> container.storage.listRecords().length > before);
        return path;
    }

    /**
     * The length of a video in milliseconds, as ffprobe reads it.
     */
    public static long durationMs(String path) throws Exception {
        // csv=p=0 prints only the seconds, e.g. "6.000000", which rounds to 6000 ms.
        String out = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path);
        return Math.round(Double.parseDouble(out.trim()) * 1000);
    }

    private static String run(String... cmd) throws Exception {
        // Stderr is merged into the output so ffmpeg's errors end up in the failure message. The
        // output is read to the end before waiting, so a full pipe cannot stall the process.
        Process p = new ProcessBuilder(Arrays.asList(cmd)).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        // Any nonzero exit fails the test with the tool's output as the message.
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }
}
