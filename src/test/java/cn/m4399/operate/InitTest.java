package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
    }

    private static String title(Dialog dialog) {
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(Res.id("m4399_id_tv_dialog_title"));
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void initWithoutUserTellsFailureAndPromptsLogin() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.InitResult result = TestSdk.init(activity);
        assertFalse(result.success);
        assertEquals("", result.user.getUid());
        TestSdk.await(() -> "登录提示".equals(title(ShadowDialog.getLatestDialog())));
        assertEquals("sdk_login_popup", backend.last("/openapiv2/label-index.html").param("key"));
        assertEquals(1, result.calls);
        assertTrue(SdkEntry.isInited());
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void initWithKeptUserGivesTheUser() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.InitResult result = TestSdk.initWithUser(activity, "1001");
        assertTrue(result.success);
        assertEquals("1001", result.user.getUid());
        assertEquals("玩家1001", result.user.getNick());
        assertEquals(1, result.calls);
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals(result.user.getState(), OperateCenter.getInstance().getCurrentAccount().getState());
        assertEquals("1001", ProviderHub.getInstance().getUserModel().uid);
    }
}
