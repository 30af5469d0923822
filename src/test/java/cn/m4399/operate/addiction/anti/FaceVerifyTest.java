/*
 * Drives face verification from the heartbeat, against the stub back end. `setUp` records the
 * adult ID number for account 4001. `loginDisputed` gives that same number to a second account and
 * starts the SDK with it, then waits for the heartbeat to show the verification card. `start`
 * presses the card's start button and reads the status on the result card that replaces it. The
 * tests cover three cases: a pass with the camera, three failed tries without it that end in
 * manual review, and a pay precheck whose listener hears once.
 */
package cn.m4399.operate.addiction.anti;

import static cn.m4399.operate.addiction.anti.AntiTests.ADULT_ID;
import static cn.m4399.operate.addiction.anti.AntiTests.awaitDialog;
import static cn.m4399.operate.addiction.anti.AntiTests.awaitHeartbeats;
import static cn.m4399.operate.addiction.anti.AntiTests.dialog;
import static cn.m4399.operate.addiction.anti.AntiTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.backend.Backend.json;

import android.Manifest;
import android.app.Activity;

import cn.m4399.operate.FvDialogController;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.AntiRoutes;
import stubs.backend.Backend;

/**
 * Face verification asked by the heartbeat: the holder of an ID number that another account uses proves it by face.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {
    private Backend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        activity = AntiTests.activity(backend);
        // Account 4001 holds the number first, so a later account identified with the same number
        // is the disputed one.
        AntiRoutes.identify(backend, "4001", "王小二", ADULT_ID);
    }

    /** Logs in a second account with the same ID number: the heartbeat shows the face verification card. */
    private FVBaseDialog loginDisputed(String uid) throws Exception {
        AntiRoutes.identify(backend, uid, "王小二", ADULT_ID);
        // Passing `true` marks the account real-named at sign-up, so the heartbeat brings the face
        // card rather than the real-name dialog.
        AntiTests.startWithUser(backend, activity, uid, true);
        FVBaseDialog card = awaitDialog(FVBaseDialog.class);
        assertEquals("该身份证号已被其他账号使用", text(card, "m4399_ope_id_fv_atv_status"));
        return card;
    }

    /**
     * Returns the status text of the card that shows the verification's result.
     */
    private static String start(FVBaseDialog card) throws Exception {
        card.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        // The first card is itself an `FVBaseDialog` and would end a plain type check at once, so
        // the wait also needs a different instance on top.
        TestSdk.await(() -> dialog() instanceof FVBaseDialog && dialog() != card);
        return text(dialog(), "m4399_ope_id_fv_atv_status");
    }

    @Test
    public void aVerificationWithTheCameraPassesAndTheIdIsConfirmed() throws Exception {
        // With the camera granted the stub verification passes; the next test leaves it out and
        // gets error_domain camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FVBaseDialog card = loginDisputed("4002");

        assertEquals("人脸识别已通过", start(card));
        // `last` gives the latest call to a path, so each check reads the request of this single
        // verification.
        Backend.Call order = backend.last("/facedetector/index.html");
        assertEquals("4002", order.param("uid"));
        assertEquals("fv-4002", order.param("orderNo"));
        assertEquals("200", backend.last("/facedetector/api-check.html").param("validity"));
        assertEquals("1", backend.last("/facedetector/index-result.html").param("isSuccess"));
        assertEquals("92", backend.last("/facedetector/index-result.html").param("similarity"));
        assertEquals("success", backend.last("/openapiv2/faceDetect-index.html").param("key"));
    }

    @Test
    public void verificationsWithoutTheCameraFailUntilTheDaysTriesEndInManualReview() throws Exception {
        // No camera permission is granted here, so every try fails at the camera.
        FVBaseDialog card = loginDisputed("4003");
        // Counting heartbeats: one from the login, then one after each failed try. That makes 2, 3
        // and 4 after tries 1, 2 and 3.
        for (int tries = 1; tries <= 3; tries++) {
            assertEquals("人脸识别未通过", start(card));
            assertEquals("camera", backend.last("/facedetector/index-result.html").param("error_domain"));
            assertEquals("0", backend.last("/facedetector/index-result.html").param("isSuccess"));
            // Closes the result card so that the next heartbeat can put up its own dialog.
            dialog().findViewById(Res.id("m4399_id_tv_negative")).performClick();
            // 75 seconds on the main looper's clock are enough here for the timer to send the next
            // heartbeat.
            AntiTests.pass(75);
            awaitHeartbeats(backend, tries + 1);
            // After the third failure the next heartbeat brings manual review instead of another
            // card, so no card is awaited then.
            if (tries < 3) {
                card = awaitDialog(FVBaseDialog.class);
            }
        }
        ManualCheckDialog review = awaitDialog(ManualCheckDialog.class);
        assertEquals("您的实名信息正在人工审核中，审核通过前暂不能进入游戏", text(review, "m4399_ope_id_atv_title"));
    }

    @Test
    public void aPayPrecheckThatAsksForFaceVerificationLetsThePaymentGoOnOncePassed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A different ID number from 4001's, so this account is not disputed and logs in normally.
        AntiRoutes.identify(backend, "4004", "李大明", "440304198511205674");
        TestSdk.initWithUser(activity, "4004");
        // Collects every result the payment listener gets; the last check needs its size to still
        // be 1.
        final List<AlResult<?>> paid = new ArrayList<>();

        // The precheck's answer (code 11320) as PrecheckListener hands it on.
        new FvDialogController().showFvDialog(activity, json("title", "支付前请完成人脸识别", "content", "为保障账户安全",
                "buttons", new JSONArray().put(json("name", "开始人脸识别", "func", "face_detect", "extra", "pay-4004")),
                "close_button", json("func", "exit_popup", "popup_id", "fv_text"),
                "fv_text", json("title", "说明", "content", "人脸信息仅用于本次验证")), paid::add);
        // The card is built from the answer's buttons; its start button carries the face_detect
        // function.
        FVBaseDialog card = awaitDialog(FVBaseDialog.class);

        assertEquals("人脸识别已通过", start(card));
        // The `face_detect` button set up this verification from a payment, and the back end sees
        // it with type pay.
        assertEquals("pay", backend.last("/openapiv2/faceDetect-index.html").param("type"));
        // Closing the result card after a pass ends the flow, which hands the listener its result.
        dialog().findViewById(Res.id("m4399_id_tv_negative")).performClick();
        TestSdk.await(() -> !paid.isEmpty());
        assertTrue(paid.get(0).success());

        // The flow is over: a later login tells the payment nothing more.
        TestSdk.login(activity, "4004");
        assertEquals(1, paid.size());
    }
}
