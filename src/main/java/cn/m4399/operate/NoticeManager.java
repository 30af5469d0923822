/*
 * Singleton that drives the startup notices. It starts the startup ad fetch, then fetches a
 * complaint notice and shows it in a NoticeDialog. When the dialog closes, a ticked "do not show"
 * box closes that notice through ComplaintNotice and reports click event 166. Every close then
 * starts a NoticeScheduler request and increments the coupon popup count. A failed fetch with code
 * 10605 starts the scheduler request straight away, without counting a popup.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.coupon.NoticeScheduler;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

public class NoticeManager {

    private static final NoticeManager INSTANCE = new NoticeManager();

    private NoticeManager() {
    }

    public static NoticeManager getInstance() {
        return INSTANCE;
    }

    public void showNotice() {
        //显示游戏弹窗广告
        StartupAd.fetchAds();
        // The ad fetch is not awaited; the notice fetch starts right after it.
        ComplaintNotice.fetchNotice(new AlListener<ComplaintNotice.Notice>() {
            @Override
            public void onFinished(AlResult<ComplaintNotice.Notice> result) {
                if (result.success()) {
                    final ComplaintNotice.Notice notice = result.data();
                    NoticeDialog dialog = new NoticeDialog(notice.title, notice.content);
                    // 复用对话框提交用户的禁止显示
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The checkbox is an ImageView whose selected state marks the tick; if
                            // the view is missing, the box counts as unticked.
                            ImageView checkBox = (ImageView) ((Dialog) dialog).findViewById(Res.id("m4399_ope_id_cb_select_not_tip"));
                            if (checkBox != null && checkBox.isSelected()) {
                                ComplaintNotice.closeNotice(notice.id);
                                ClickEventReporter.reportEvent(166);
                            }
                            //尝试获取礼包信息
                            NoticeScheduler scheduler = new NoticeScheduler();
                            scheduler.requestNotice();
                            CouponManager.getInstance().increasePopupCount();
                        }
                    });
                    dialog.show();
                } else {
                    // Any other failure code ends the sequence with no scheduler request.
                    if (result.code() == 10605) {
                        //尝试获取礼包信息
                        NoticeScheduler scheduler = new NoticeScheduler();
                        scheduler.requestNotice();
                    }
                }
            }
        });
    }
}
