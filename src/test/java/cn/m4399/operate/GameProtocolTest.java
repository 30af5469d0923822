/*
 * Exercises OperateCenter.gameProtocol: the dialog it shows, the answers it gives the game, and
 * the refusal flow that finishes the activity. Answers are gathered in told as "code message"
 * strings. The protocol helper waits until either a new answer arrives or a different dialog
 * becomes the latest, because a call ends in one of those two ways.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;
import stubs.backend.MainRoutes;

@RunWith(RobolectricTestRunner.class)
public class GameProtocolTest {
    private Backend backend;
    /**
     * Answers given to the game, one "code message" string each, in the order they came.
     */
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
    }

    private Dialog protocol(Activity game) throws Exception {
        // The latest dialog and the answer count are taken before the call, so the wait below
        // reacts only to what this call produced.
        Dialog before = ShadowDialog.getLatestDialog();
        int answers = told.size();
        OperateCenter.getInstance().gameProtocol(game, TestSdk.config(game), (code, message) -> told.add(code + " " + message));
        TestSdk.await(() -> told.size() > answers || ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private static TextView view(Dialog dialog, String id) {
        return dialog.findViewById(Res.id(id));
    }

    @Test
    public void agreeingTellsTheGameAndIsNotAskedAgain() throws Exception {
        Activity game = TestSdk.activity();
        TestSdk.initWithUser(game, "8001");
        Dialog dialog = protocol(game);
        assertEquals("游戏" + TestSdk.GAME_KEY + "用户协议", view(dialog, "m4399_id_tv_dialog_title").getText().toString());
        assertEquals("不同意", view(dialog, "m4399_id_tv_negative").getText().toString());
        view(dialog, "m4399_id_tv_positive").performClick();
        assertEquals("[0 同意]", told.toString());
        // Agreeing makes the backend record version 2 for user 8001. The next call is then
        // answered with 160001 and no new answer of 0.
        TestSdk.await(() -> Integer.valueOf(2).equals(MainRoutes.agreements(backend).get("8001")));

        protocol(game);
        assertEquals("[0 同意, 160001 已同意最新的游戏协议]", told.toString());
    }

    @Test
    public void protocolTextWithAShortWebColourIsShown() throws Exception {
        Activity game = TestSdk.activity();
        // A web colour in the short form, which Android's colour parser does not know.
        backend.on("/openapiv2/gameProtocol-index.html", call -> Backend.json("code", 200, "message", "success", "result",
                Backend.json("version", 2, "title", "用户协议", "content", "请阅读<font color=\"#f60\">隐私政策</font>",
                        "cancel_button", "同意", "confirm_button", "不同意")));
        assertTrue(protocol(game).isShowing());
    }

    @Test
    public void aServerErrorIsToldToTheGame() throws Exception {
        Activity game = TestSdk.activity();
        // A 500 reply is passed to the listener with the server's message.
        backend.on("/openapiv2/gameProtocol-index.html", call -> Backend.json("code", 500, "message", "服务器繁忙"));
        protocol(game);
        assertEquals("[500 服务器繁忙]", told.toString());
    }

    @Test
    public void refusingAsksAgainAndQuitsTheGame() throws Exception {
        Activity game = TestSdk.activity();
        Dialog dialog = protocol(game);
        // Refusing opens a second dialog. Its positive button goes back to the protocol, and
        // refusing both dialogs again finishes the activity without telling the listener anything.
        view(dialog, "m4399_id_tv_negative").performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("不同意协议将无法进入游戏", view(ask, "m4399_id_tv_dialog_title").getText().toString());
        // Back to the protocol, then refused for good.
        view(ask, "m4399_id_tv_positive").performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        view(again, "m4399_id_tv_negative").performClick();
        view(ShadowDialog.getLatestDialog(), "m4399_id_tv_negative").performClick();
        assertTrue(game.isFinishing());
        assertTrue(told.isEmpty());
        assertFalse(again.isShowing());
    }
}
