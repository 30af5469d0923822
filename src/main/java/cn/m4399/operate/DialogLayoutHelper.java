/*
 * Sizes and positions the overlay dialogs and activity windows as a bottom sheet when the floating
 * controller reports portrait and as a left-anchored side panel otherwise, and wires their close
 * controls to a pair of broadcasts. Sizes come from getDimension and getWindowDimension, which
 * share one static screen-size cache; getWindowDimension re-reads the screen only on first use, on
 * an orientation change or after setNeedsRefresh(true). The notch width is read from the display
 * cutout and cached for later layouts. Windows call registerCloseReceiver and must later pass the
 * returned receiver to unregisterCloseReceiver, because the application context holds it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.List;

public class DialogLayoutHelper {
    /**
     * Screen size in pixels last accepted by getDimension or getWindowDimension. A new reading
     * replaces a cached one only when it differs by more than 50dp, and a width of 0 means nothing
     * has been measured yet.
     */
    private static int cachedScreenWidth, cachedScreenHeight;
    /**
     * Set through setNeedsRefresh to force the next getWindowDimension call to re-read the screen
     * size; that call clears it again.
     */
    private static boolean needsRefresh;

    /**
     * Cutout size in pixels from getNotchWidth. While it is 0, each call queries the decor view
     * again; once it is non-zero it is returned as is and never re-measured.
     */
    private static int notchWidth = 0;

    /**
     * Both action strings end with the game key, so each game's close broadcasts carry their own
     * action. They are built when the class is first loaded, so the config must already be set up
     * by then.
     */
    private static final String closeUserCenterAction = "new.handler.close.user.center" +
            OperateCenter.getInstance().getConfig().getGameKey();
    private static final String closeViceAction = "new.handler.close.vice" +
            OperateCenter.getInstance().getConfig().getGameKey();

    /**
     * Time of the last ACTION_DOWN on either background view, shared by all dialogs, used to tell
     * a quick tap from a long press.
     */
    private static long lastTouchTime;

    /**
     * Shows or hides the placeholder's parent view, and does nothing when the dialog's layout
     * lacks it.
     */
    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        View ll = dialog.findViewById(Res.id("m4399_ope_id_placeholder_parent"));
        if (null != ll) {
            ll.setVisibility(visibility);
        }
    }

    /**
     * Sizes the content and placeholder containers to match the window. In portrait they fill the
     * width and are the cached 13/16 screen height plus 20dp tall; otherwise they fill the height
     * and are the left offset plus 16dp wide. Both containers need RelativeLayout parameters, and
     * a missing set ends the method. Both close buttons must exist whenever both containers do.
     */
    public static void adjustDialogLayout(Dialog dialog) {
        View container = dialog.findViewById(Res.id("m4399_ope_id_container"));
        View imgClose = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        View phContainer = dialog.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        View imgPHClose = dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
        boolean isHorExpand = ProviderHub.getInstance().getFabController().isPortrait();
        Window window = dialog.getWindow();

        if (null != container && null != phContainer) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            if (null == params) {
                return;
            }
            // Example on a 1920px-wide landscape screen: left is 1920*11/32 = 660, so the
            // container is 660px plus 16dp wide.
            params.width = isHorExpand ? WindowManager.LayoutParams.MATCH_PARENT :
                    (getWindowDimension(window, "left") + Res.dip2px(16));
            params.height = isHorExpand ? (getWindowDimension(window, "height") + Res.dip2px(20)) :
                    WindowManager.LayoutParams.MATCH_PARENT;
            container.setLayoutParams(params);

            // placeholder page
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) phContainer.getLayoutParams();
            if (null == params1) {
                return;
            }
            params1.width = isHorExpand ? WindowManager.LayoutParams.MATCH_PARENT :
                    (getWindowDimension(window, "left") + Res.dip2px(16));
            params1.height = isHorExpand ? (getWindowDimension(window, "height") + Res.dip2px(20)) :
                    WindowManager.LayoutParams.MATCH_PARENT;
            phContainer.setLayoutParams(params1);
            // add touch listers
            dialog.findViewById(Res.id("m4399_ope_id_parent")).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                    } else if (action == MotionEvent.ACTION_UP) {
                        // 如果按住不放超过200毫秒，不触发关闭
                        long elapsedTime = System.currentTimeMillis() - lastTouchTime;
                        if (elapsedTime < 200) {
                            sendCloseBroadcasts(dialog.getOwnerActivity());
                        }
                    }
                    return false;
                }
            });
            // Same tap rule for the placeholder's background; both listeners write the one shared
            // lastTouchTime.
            dialog.findViewById(Res.id("m4399_ope_id_placeholder_parent")).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                    } else if (action == MotionEvent.ACTION_UP) {
                        // 如果按住不放超过200毫秒，不触发关闭
                        long elapsedTime = System.currentTimeMillis() - lastTouchTime;
                        if (elapsedTime < 200) {
                            sendCloseBroadcasts(dialog.getOwnerActivity());
                        }
                    }
                    return false;
                }
            });
            //change close button's layout_width & layout_height
            ViewGroup.LayoutParams layoutParams = imgPHClose.getLayoutParams();
            layoutParams.width = Res.dip2px(isHorExpand ? 64 : 16);
            layoutParams.height = Res.dip2px(isHorExpand ? 20 : 48);
            imgClose.setLayoutParams(layoutParams);
            imgPHClose.setLayoutParams(layoutParams);
        }
    }

    /**
     * @return rotation of the default display
     */
    public static int getScreenRotation() {
        // Uses the application context, so it reports the default display whichever window asks;
        // the value is one of the Surface.ROTATION_* constants.
        WindowManager wm = (WindowManager) AlContext.appContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Makes the dialog's window a bottom sheet (cloud mode or portrait) or a left-anchored panel,
     * sizes it through getDimension, and hooks close handling to the buttons and the container.
     * Size, button layout and listeners are set only when both close buttons exist. isPriority
     * only decides whether the close buttons can be seen: at alpha 0 they are still laid out and
     * still receive clicks.
     */
    public static void applyDialogWindow(Dialog dialog, boolean isPriority) {
        Window mWindow = dialog.getWindow();
        if (null == mWindow) return;

        WindowManager.LayoutParams params = mWindow.getAttributes();
        // 修改Dialog窗体为底部弹出
        boolean isforCloud = OperateCenter.getInstance().getConfig().isForCloud();
        // Cloud mode always uses the bottom-sheet layout, whatever isPortrait reports.
        boolean isAutoOrientation = isforCloud || ProviderHub.getInstance().getFabController().isPortrait();
        params.gravity = isAutoOrientation ? Gravity.BOTTOM : Gravity.LEFT;

        View ivClose = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        View ivPHClose = dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));

        // 隐藏分割线
        View lineTop = dialog.findViewById(Res.id("m4399_ope_id_line"));
        if (null != lineTop) lineTop.setVisibility(View.GONE);
        View lineTopPH = dialog.findViewById(Res.id("m4399_ope_id_placeholder_line"));
        if (null != lineTopPH) lineTopPH.setVisibility(View.GONE);

        // scrollTo 在 setAttributes 前调用
        if (null != ivClose && null != ivPHClose) {
            ivClose.scrollTo(Res.dip2px(0.5f), 0);
            ivPHClose.scrollTo(Res.dip2px(0.5f), 0);

            // In landscape the width is the vice width from getDimension, which does not read the
            // refresh flag and re-checks the screen size on every call; Android O and later add
            // 0.5dp.
            params.width = isAutoOrientation ?
                    WindowManager.LayoutParams.MATCH_PARENT :
                    (getDimension(false, "viceWidth") + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Res.dip2px(0.5f) : 0));
            // Portrait height example: a 1920px screen height gives 1920*13/16 = 1560px, plus
            // 20dp.
            params.height = isAutoOrientation ?
                    (getDimension(true, "height") + Res.dip2px(20)) : WindowManager.LayoutParams.MATCH_PARENT;

            // A failed update is swallowed, which leaves the window with its previous attributes
            // while the button changes below still run.
            try {
                mWindow.setAttributes(params);
            } catch (Exception e) {
                // ignored
            }

            //change close button's layout_width & layout_height
            ViewGroup.LayoutParams layoutParams = ivPHClose.getLayoutParams();
            layoutParams.width = Res.dip2px(isAutoOrientation ? 64 : 16);
            layoutParams.height = Res.dip2px(isAutoOrientation ? 20 : 48);
            ivClose.setLayoutParams(layoutParams);
            ivPHClose.setLayoutParams(layoutParams);

            ivClose.setAlpha(isPriority ? 1 : 0);
            ivPHClose.setAlpha(isPriority ? 1 : 0);

            // 右上角关闭按钮
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });
            // 点击容器区域关闭
            dialog.findViewById(Res.id("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });
            // 右上角关闭按钮（占位页面）
            ivPHClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });
        }

    }

    /**
     * Works like applyDialogWindow but takes its sizes from getWindowDimension, and the window
     * part runs inside the getNotchWidth callback. That callback runs at once with the cached
     * notch width. When the width is still unknown on Android P or later, it runs again after the
     * posted query succeeds, so the attributes can be set twice. notchMode 1 in landscape shifts
     * the main window right by the notch width.
     */
    public static void applyWindowLayout(Dialog dialog, boolean isMain, boolean isPriority, int notchMode) {
        Window mWindow = dialog.getWindow();
        if (null == mWindow) {
            return;
        }

        final WindowManager.LayoutParams params = mWindow.getAttributes();

        boolean isAutoOrientation = ProviderHub.getInstance().getFabController().isPortrait();

        // 修改Dialog窗体为底部弹出
        params.gravity = isAutoOrientation ? Gravity.BOTTOM : Gravity.LEFT;

        View ivClose = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        View ivPHClose = dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));

        // The callback reads isMain, notchMode and the shared params object, so a second run
        // overwrites the same attributes using the newest notch width.
        getNotchWidth(mWindow, new AlListener<Integer>() {
            @Override
            public void onFinished(AlResult<Integer> result) {
                int notchX = 0;
                // Example: notchMode 1 in landscape, with an 80px notch and a 660px left offset,
                // gives params.x = 740.
                if (notchMode == 1 && !isAutoOrientation) {
                    notchX = result.data();
                }
                if (isMain) {
                    // The main window lets touches outside it reach the windows behind, and it is
                    // told about those outside touches instead of blocking them.
                    mWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    mWindow.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

                    params.x = notchX + getWindowDimension(mWindow, "left");
                } else {
                    // 隐藏分割线
                    View lineTop = dialog.findViewById(Res.id("m4399_ope_id_line"));
                    if (null != lineTop) lineTop.setVisibility(View.GONE);
                    View lineTopPH = dialog.findViewById(Res.id("m4399_ope_id_placeholder_line"));
                    if (null != lineTopPH) lineTopPH.setVisibility(View.GONE);

                    // scrollTo 在 setAttributes 前调用
                    if (null == ivClose || null == ivPHClose) {
                        // This return only leaves the callback, so a secondary window without both
                        // close buttons keeps its old size.
                        return;
                    }
                    ivClose.scrollTo(Res.dip2px(0.5f), 0);
                    ivPHClose.scrollTo(Res.dip2px(0.5f), 0);
                }

                params.width = isAutoOrientation ?
                        WindowManager.LayoutParams.MATCH_PARENT :
                        (getWindowDimension(mWindow, "viceWidth") + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Res.dip2px(0.5f) : 0));
                params.height = isAutoOrientation ? (getWindowDimension(mWindow, "height") + Res.dip2px(20)) : WindowManager.LayoutParams.MATCH_PARENT;
                try {
                    mWindow.setAttributes(params);
                } catch (Exception e) {
                    // ignored
                }
            }
        });

        // Runs after getNotchWidth returns, by which point the callback has already run once with
        // the cached notch width.
        if (null == ivClose || null == ivPHClose) {
            return;
        }

        //change close button's layout_width & layout_height
        ViewGroup.LayoutParams layoutParams = ivPHClose.getLayoutParams();
        layoutParams.width = Res.dip2px(isAutoOrientation ? 64 : 16);
        layoutParams.height = Res.dip2px(isAutoOrientation ? 20 : 48);
        ivClose.setLayoutParams(layoutParams);
        ivPHClose.setLayoutParams(layoutParams);

        ivClose.setAlpha(isPriority ? 1 : 0);
        ivPHClose.setAlpha(isPriority ? 1 : 0);

        // 右上角关闭按钮
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        // 点击容器区域关闭
        dialog.findViewById(Res.id("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        // 右上角关闭按钮（占位页面）
        ivPHClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * A background above 99 hides the placeholder and shows the close button. A value of 99 or
     * less shows the placeholder and makes the close button invisible but still laid out. Example:
     * 100 gives GONE and VISIBLE, while 99 gives VISIBLE and INVISIBLE.
     */
    public static void updatePlaceholderVisibility(Dialog dialog, int background) {
        View vPlaceholderContainer = dialog.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        if (null != vPlaceholderContainer) {
            vPlaceholderContainer.setVisibility(background > 99 ? View.GONE : View.VISIBLE);
        }
        View imgClose = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        if (null != imgClose) {
            imgClose.setVisibility(background > 99 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Computes a layout size in pixels from the shared screen cache and re-reads the screen on
     * every call. isMain true means the bottom-sheet layout with no side margins, and false means
     * the side panel. An unknown type string returns 0.
     */
    public static int getDimension(boolean isMain, String type) {
        int curWidth = Res.screenWidth();
        // Changes of 50dp or less are ignored, so the cached size only moves on a larger jump, for
        // example a rotation.
        if (Math.abs(curWidth - cachedScreenWidth) > Res.dip2px(50)) {
            cachedScreenWidth = curWidth;
        }
        int curHeight = Res.screenHeight();
        // For the bottom sheet the height is raised to at least the screen width. For the side
        // panel, a height larger than the width is written into the cached width instead, so a
        // portrait reading is used as the landscape width.
        if (isMain && curHeight < Res.screenWidth()) {
            curHeight = Res.screenWidth();
        } else if (!isMain && curHeight > Res.screenWidth()) {
            cachedScreenWidth = curHeight;
        }

        if (Math.abs(curHeight - cachedScreenHeight) > Res.dip2px(50)) {
            cachedScreenHeight = curHeight;
        }

        // In cloud mode the shared cache itself is swapped so that width does not exceed height,
        // and later calls also see the swapped values until the cache is re-read.
        if (OperateCenter.getInstance().getConfig().isForCloud() && isMain) {
            // reverse width & height
            if (cachedScreenWidth > cachedScreenHeight) {
                int swap = cachedScreenWidth;
                cachedScreenWidth = cachedScreenHeight;
                cachedScreenHeight = swap;
            }
        }

        // Example for 1920x1080 landscape, where 16dp = 48px and 20dp = 60px: left = 660, right =
        // 480 - 48 = 432, viceWidth = 828, width = 1488, mainRight = 1212, height = 1080*13/16 =
        // 877, heightPadding = 202 - 60 = 142.
        int left = isMain ? 0 : cachedScreenWidth * 11 / 32;
        int right = isMain ? 0 : cachedScreenWidth / 4 - Res.dip2px(16);

        switch (type) {
            case "height":
                return cachedScreenHeight * 13 / 16;
            case "heightPadding":
                return cachedScreenHeight * 3 / 16 - Res.dip2px(20);
            case "mainRight":
                return isMain ? 0 : cachedScreenWidth - left - Res.dip2px(16);
            case "left":
                return left;
            case "right":
                return right;
            case "width":
                return cachedScreenWidth - right;
            case "viceWidth":
                return cachedScreenWidth - left - right;
            default:
                return 0;
        }
    }

    /**
     * Uses the same size rules as getDimension, with the layout taken from isPortrait. The screen
     * is re-read only when the cache is empty, the controller reports an orientation change, or
     * needsRefresh is set; otherwise the cached size is reused.
     */
    public static int getWindowDimension(Window mWindow, String type) {
        boolean isAutoOrientation = ProviderHub.getInstance().getFabController().isPortrait();

        // Because || short-circuits, checkOrientationChanged(true) is evaluated only when the
        // cached width is non-zero.
        if (cachedScreenWidth == 0 || ProviderHub.getInstance().getFabController().checkOrientationChanged(true) || needsRefresh) {
            int curWidth = Res.screenWidth();
            if (Math.abs(curWidth - cachedScreenWidth) > Res.dip2px(50)) {
                cachedScreenWidth = curWidth;
            }
            int curHeight = Res.screenHeight();
            if (isAutoOrientation && curHeight < Res.screenWidth()) {
                curHeight = Res.screenWidth();
            } else if (!isAutoOrientation && curHeight > Res.screenWidth()) {
                cachedScreenWidth = curHeight;
            }

            if (Math.abs(curHeight - cachedScreenHeight) > Res.dip2px(50)) {
                cachedScreenHeight = curHeight;
            }

            // Cleared even when no reading moved by more than 50dp, so each setNeedsRefresh(true)
            // leads to one re-read.
            needsRefresh = false;
        }

        if (OperateCenter.getInstance().getConfig().isForCloud() && isAutoOrientation) {
            // reverse width & height
            if (cachedScreenWidth > cachedScreenHeight) {
                int swap = cachedScreenWidth;
                cachedScreenWidth = cachedScreenHeight;
                cachedScreenHeight = swap;
            }
        }

        int left = isAutoOrientation ? 0 : cachedScreenWidth * 11 / 32;
        int right = isAutoOrientation ? 0 : cachedScreenWidth / 4 - Res.dip2px(16);

        switch (type) {
            case "height":
                return cachedScreenHeight * 13 / 16;
            case "heightPadding":
                return cachedScreenHeight * 3 / 16 - Res.dip2px(20);
            case "mainRight":
                return isAutoOrientation ? 0 : cachedScreenWidth - left - Res.dip2px(16);
            case "left":
                return left;
            case "right":
                return right;
            case "width":
                return cachedScreenWidth - right;
            case "viceWidth":
                return cachedScreenWidth - left - right;
            default:
                return 0;
        }
    }

    /**
     * Takes effect on the next getWindowDimension call; getDimension never reads this flag.
     */
    public static void setNeedsRefresh(boolean needsRefresh) {
        DialogLayoutHelper.needsRefresh = needsRefresh;
    }

    /**
     * Sends the user-center action first and then the vice action, so each registered receiver
     * closes its own dialog or activity.
     */
    public static void sendCloseBroadcasts(Activity owner) {
        sendCloseUserCenterBroadcast(owner);
        sendCloseViceBroadcast(owner);
    }

    private static void sendCloseUserCenterBroadcast(Activity owner) {
        owner.sendBroadcast(new Intent(closeUserCenterAction));
    }

    public static void sendCloseViceBroadcast(Activity owner) {
        owner.sendBroadcast(new Intent(closeViceAction));
    }

    /**
     * Lays out a page hosted in an activity. In portrait, clicking the parent view closes
     * everything, the window anchors to the bottom, and the container is the cached height plus
     * 20dp tall. In landscape, both containers get left and right padding so the content sits
     * between the side margins. The container, placeholder container and both close buttons must
     * exist in the activity's layout.
     */
    public static void setupLayout(Activity mOwner) {
        if (null == mOwner) {
            return;
        }
        View container = mOwner.findViewById(Res.id("m4399_ope_id_container"));
        View imgClose = mOwner.findViewById(Res.id("m4399_ope_id_iv_close"));
        View phContainer = mOwner.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        View imgPHClose = mOwner.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));

        int left = getWindowDimension(mOwner.getWindow(), "left");
        int right = getWindowDimension(mOwner.getWindow(), "right");

        boolean isHorExpand = ProviderHub.getInstance().getFabController().isPortrait();
        if (isHorExpand) {
            final Window window = mOwner.getWindow();
            //点击空白处关闭所有页面
            mOwner.findViewById(Res.id("m4399_ope_id_parent")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(mOwner);
                }
            });
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            ViewGroup.LayoutParams containerParams = container.getLayoutParams();
            containerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            containerParams.height = getWindowDimension(window, "height") + Res.dip2px(20);//高度要大20dp
            container.setLayoutParams(containerParams);

        } else {
            // Example: on 1920x1080 with 16dp = 48px, the padding is 660px left and 432px right,
            // leaving 828px, the same as viceWidth.
            container.setPadding(left, 0, right, 0);
            phContainer.setPadding(left, 0, right, 0);
        }
        //右上角关闭按钮
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(mOwner);
            }
        });
        //右上角关闭按钮(占位页面)
        mOwner.findViewById(Res.id("m4399_ope_id_iv_placeholder_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(mOwner);
            }
        });
        //change close button's layout_width & layout_height
        ViewGroup.LayoutParams layoutParams = imgPHClose.getLayoutParams();
        layoutParams.width = Res.dip2px(isHorExpand ? 64 : 16);
        layoutParams.height = Res.dip2px(isHorExpand ? 20 : 48);
        imgClose.setLayoutParams(layoutParams);
        imgPHClose.setLayoutParams(layoutParams);
    }

    /**
     * The receiver is registered on the application rather than the activity, so it outlives the
     * activity until unregisterCloseReceiver receives the returned object. When dialog is null a
     * broadcast finishes mOwner; otherwise it cancels the dialog. Any throwable there is printed,
     * not rethrown. dialogType selects the action as createCloseFilter does.
     */
    public static BroadcastReceiver registerCloseReceiver(final Activity mOwner, final Dialog dialog, final String dialogType) {
        // 收到关闭广播时关闭对话框，没有对话框时结束 Activity
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (null == dialog) {
                        mOwner.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Android 13 and later need an explicit export flag when a receiver is registered at
        // runtime; this one is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mOwner.getApplication().registerReceiver(broadcastReceiver, createCloseFilter(dialogType),
                    Context.RECEIVER_EXPORTED);
        } else {
            mOwner.getApplication().registerReceiver(broadcastReceiver, createCloseFilter(dialogType));
        }
        return broadcastReceiver;
    }

    /**
     * Null arguments are ignored, and unregistering a receiver that is no longer registered only
     * prints the exception, so a second call merely logs.
     */
    public static void unregisterCloseReceiver(Activity mOwner, BroadcastReceiver receiver) {
        if (null == mOwner || null == receiver) {
            return;
        }
        try {
            mOwner.getApplication().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "userCenter" and "vice" pick the matching action. Any other value yields a filter with no
     * actions, which matches nothing, and null throws because a switch on a String needs a
     * non-null value.
     */
    public static IntentFilter createCloseFilter(String action) {
        IntentFilter filter = new IntentFilter();
        switch (action) {
            case "userCenter":
                filter.addAction(closeUserCenterAction);
                break;
            case "vice":
                filter.addAction(closeViceAction);
                break;
        }
        return filter;
    }

    /**
     * Acts only in landscape on Android P or later; otherwise it hides the notch spacer view. It
     * lets the window draw into the cutout area. Mode 1 then lays content out fullscreen and shows
     * the spacer, while other modes clear those flags and hide it. The spacer's width comes from
     * getNotchWidth, first as the cached value, which may be 0, and again once the cutout is
     * measured.
     */
    public static void applyNotchMode(final Window window, int mode) {
        if (null == window) return;
        final View notch = window.findViewById(Res.id("m4399_ope_id_notch"));
        if (null == notch) return;

        boolean isAutoOrientation = ProviderHub.getInstance().getFabController().isPortrait();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || isAutoOrientation) {
            notch.setVisibility(View.GONE);
            return;
        }

        // set notch mode
        try {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        } catch (Exception e) {
            // ignored
        }

        View decor = window.getDecorView();
        if (mode == 1) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // Removes only the masked bits from the current flags and keeps all the others.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & (~0x00000500));
        }

        notch.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);

        getNotchWidth(window, new AlListener<Integer>() {
            @Override
            public void onFinished(AlResult<Integer> result) {
                ViewGroup.LayoutParams params = notch.getLayoutParams();
                params.width = result.data();
                // -1 is MATCH_PARENT, so the spacer spans the full height.
                params.height = -1;
                notch.setLayoutParams(params);
            }
        });
    }

    /**
     * Whether encapsulation apis for DisplayCutout are supported.
     */
    private static boolean hasDisplayCutoutApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Reports the cutout size through the listener and always calls it once before returning. On
     * Android P or later with no width known yet, it also posts a query to the decor view so the
     * insets are read after the view is attached. If that query finds a cutout, it caches the size
     * and calls the listener a second time. With no insets, no cutout or no bounding rects, the
     * query ends silently and the width stays 0, so the next call queries again.
     */
    public static void getNotchWidth(final Window window, final AlListener<Integer> listener) {
        if (!hasDisplayCutoutApi() || null == window || notchWidth != 0) {
            listener.onFinished(new AlResult<>(AlResult.OK, notchWidth));
            return;
        }
        final View decorView = window.getDecorView();
        final Runnable notchRunnable = new Runnable() {
            @Override
            public void run() {
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (null == windowInsets) return;
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (null == displayCutout) return;
                List<Rect> rects = displayCutout.getBoundingRects();
                if (null == rects || rects.size() <= 0) return;
                // Only the first bounding rect counts: its height in portrait and its width in
                // landscape. Example: a landscape rect from x 0 to 80 gives 80. The orientation at
                // measuring time decides the value for all later calls.
                notchWidth = ProviderHub.getInstance().getFabController().isPortrait() ?
                        (rects.get(0).bottom - rects.get(0).top) :
                        (rects.get(0).right - rects.get(0).left);
                listener.onFinished(new AlResult<>(AlResult.OK, notchWidth));
            }
        };

        decorView.post(notchRunnable);
        listener.onFinished(new AlResult<>(AlResult.OK, notchWidth));
    }

    /**
     * Landscape windows on Lollipop and later get a transparent navigation bar drawn by the window
     * itself, and on KitKat a translucent one. On Android Q and later, the system's contrast
     * enforcement for both bars is turned off in either orientation.
     */
    public static void applyEdgeToEdge(Window window) {
        if (null == window) return;

        final boolean isAutoOrientation = ProviderHub.getInstance().getFabController().isPortrait();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isAutoOrientation) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isAutoOrientation) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }
}
