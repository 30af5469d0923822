/*
 * Static UI helpers. One builds a SpannableString in which a main clause name and up to four extra
 * clause names become clickable links that open their dialogs. Others build a title bar around a
 * supplied view or with a default back button, convert dp to pixels, and read the screen size.
 * Colors and sizes come from the shared theme config, and fixed fallback colors are used where
 * reading it throws.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UiHelper {

    private static ArrayList<WeakReference<Activity>> activities;

    /**
     * 获取计入SpannableString表示的 隐私条款 文本 (协议点击逻辑相同)
     *
     * @param context        上下文.
     * @param tv_text        显示的文本.
     * @param clauseName     协议条款名称.
     * @param clauseDialog   协议条款对应的dialog.
     * @param otherClauses   其他协议
     * @param otherClauseUrl 其他协议名称
     * @return the SpannableString
     */
    public static SpannableString getClauseSpannableString(final Context context, String tv_text, String clauseName, final com.cmic.gen.sdk.view.d clauseDialog, final ArrayList<com.cmic.gen.sdk.view.d> otherClauses, ArrayList<String> otherClauseUrl) {
        CmccLogger.logDebug("getClauseSpannableString", tv_text);
        // The spannable is created before the try block. Any failure while locating or applying
        // spans still returns the text, with whatever spans were already set.
        SpannableString spannableString = new SpannableString(tv_text);
        try {
            // Span for the main clause: theme clause color and no underline. A click shows its
            // dialog unless the dialog is null or already showing.
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    try {
                        // If the theme config cannot be read, a fixed fallback color is used
                        // instead.
                        ds.setColor(ConfigProvider.getInstance(context).getThemeConfig().getClauseColor());
                    } catch (Exception e) {
                        ds.setColor(0xFF0BBE06);
                    }
                }

                @Override
                public void onClick(View p1) {

                    if (clauseDialog != null && !clauseDialog.isShowing()) {
                        clauseDialog.show();
                    }
                }
            };
            //协议1
            ClickableSpan otherClauseOne = otherClauses.size() >= 1 ? new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    try {
                        ds.setColor(ConfigProvider.getInstance(context).getThemeConfig().getClauseColor());
                    } catch (Exception e) {
                        ds.setColor(0xFF0BBE06);
                    }
                }

                @Override
                public void onClick(View p1) {
                    if (otherClauses.get(0) != null && !otherClauses.get(0).isShowing()) {
                        otherClauses.get(0).show();
                    }
                }
            } : null;
            //协议2
            ClickableSpan otherClauseTwo = otherClauses.size() >= 2 ? new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    try {
                        ds.setColor(ConfigProvider.getInstance(context).getThemeConfig().getClauseColor());
                    } catch (Exception e) {
                        ds.setColor(0xFF0BBE06);
                    }
                }

                @Override
                public void onClick(View p1) {
                    if (otherClauses.get(1) != null && !otherClauses.get(1).isShowing()) {
                        otherClauses.get(1).show();
                    }
                }
            } : null;
            //协议3
            ClickableSpan otherClauseThree = otherClauses.size() >= 3 ? new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    try {
                        ds.setColor(ConfigProvider.getInstance(context).getThemeConfig().getClauseColor());
                    } catch (Exception e) {
                        ds.setColor(0xFF0BBE06);
                    }
                }

                @Override
                public void onClick(View p1) {
                    if (otherClauses.get(2) != null && !otherClauses.get(2).isShowing()) {
                        otherClauses.get(2).show();
                    }
                }
            } : null;

            //协议4
            ClickableSpan otherClauseFour = otherClauses.size() == 4 ? new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    try {
                        ds.setColor(ConfigProvider.getInstance(context).getThemeConfig().getClauseColor());
                    } catch (Exception e) {
                        ds.setColor(0xFF0BBE06);
                    }
                }

                @Override
                public void onClick(View p1) {
                    if (otherClauses.get(3) != null && !otherClauses.get(3).isShowing()) {
                        otherClauses.get(3).show();
                    }
                }
            } : null;
            int start = 0;
            ConfigProvider.getInstance(context).getThemeConfig();
            //设置协议点击
            start = tv_text.indexOf(clauseName);
            // SPAN_EXCLUSIVE_INCLUSIVE means text inserted right after the name would join the
            // link, while text inserted before it would not.
            spannableString.setSpan(clickableSpan, start, start + clauseName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            //协议1
            if (otherClauses.size() >= 1) {
                // The names to search for come from otherClauseUrl, matched by index to the
                // dialogs in otherClauses. The first extra name is searched from the start of the
                // text.
                start = tv_text.indexOf(otherClauseUrl.get(0));
                spannableString.setSpan(otherClauseOne, start, start + otherClauseUrl.get(0).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            //协议2
            if (otherClauses.size() >= 2) {
                // The second name is searched from the end of the first match, so repeated words
                // resolve in order. Example: in "A and B and B" with both names "B", the first
                // match is at 6, the search resumes at 7 and finds 12.
                start = tv_text.indexOf(otherClauseUrl.get(1), start + otherClauseUrl.get(0).length());
                spannableString.setSpan(otherClauseTwo, start, start + otherClauseUrl.get(1).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            //协议3 (搜索起点基于协议2的位置)
            if (otherClauses.size() >= 3) {
                // The third search starts after the second match, using the second match's
                // position still held in start.
                int thirdStart = tv_text.indexOf(otherClauseUrl.get(2), start + otherClauseUrl.get(1).length());
                spannableString.setSpan(otherClauseThree, thirdStart, thirdStart + otherClauseUrl.get(2).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            //协议4 (搜索起点基于协议2的位置)
            if (otherClauses.size() == 4) {
                // The fourth search also starts from the second match's position, offset by the
                // third name's length, because start is not updated for the third match.
                int fourthStart = tv_text.indexOf(otherClauseUrl.get(3), start + otherClauseUrl.get(2).length());
                spannableString.setSpan(otherClauseFour, fourthStart, fourthStart + otherClauseUrl.get(3).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

        } catch (Exception e) {
            // Errors are only printed; the caller still receives the spannable.
            e.printStackTrace();
        }

        return spannableString;
    }

    /**
     * 获取屏幕高度
     *
     * @param context上下文
     * @return 高度 int
     */
    public static int getScreenHeight(Context context) {
        // Returns 0 when no window service is returned; otherwise it returns the pixel height from
        // the default display's metrics.
        int height = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            height = dm.heightPixels;
        }
        return height;
    }

    /**
     * 获取标题栏布局
     *
     * @param context上下文
     * @param view标题布局
     * @param id标题布局id
     * @param imgId返回按钮id
     * @param text标题内容
     * @param click监听
     * @return 标题布局 relative layout
     */
    public static RelativeLayout createTitleBar(Context context, View view, final int id, int imgId, String text, View.OnClickListener click) {
        CmccThemeConfig cmccThemeConfig = ConfigProvider.getInstance(context).getThemeConfig();
        RelativeLayout relativeLayout;
        relativeLayout = new RelativeLayout(context);
        //标题布局
        int minHeight = UiHelper.dpToPx(context, 49);
        int height = view != null ? ViewGroup.LayoutParams.WRAP_CONTENT : minHeight;
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Pinned to the parent's top and given the caller's id, so sibling views in a
        // RelativeLayout can be placed relative to it.
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.TRUE);
        relativeLayout.setLayoutParams(titleParams);
        relativeLayout.setId(id);
        //标题文字
        TextView textView = new TextView(context);
        RelativeLayout.LayoutParams pBtnTw = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title text is centered in the bar, using the theme's text color and its size in sp.
        pBtnTw.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textView.setLayoutParams(pBtnTw);
        textView.setTextColor(cmccThemeConfig.getTitleTextColor());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cmccThemeConfig.getTitleTextSize());
        textView.setText(text);

        // A supplied view is added first, so the title text draws above it. In that case no back
        // button or background color is applied.
        if (view != null) {
            relativeLayout.addView(view);
            relativeLayout.addView(textView);
        } else {
            relativeLayout.addView(textView);
            //标题返回按钮
            ImageButton imageButton = new ImageButton(context);
            // The back button's size comes from the theme in dp. It sits at the left with a 12dp
            // margin, is vertically centered, and its click goes to the given listener.
            RelativeLayout.LayoutParams pBtn = new RelativeLayout.LayoutParams(dpToPx(context, cmccThemeConfig.getBackButtonWidth()), dpToPx(context, cmccThemeConfig.getBackButtonHeight()));
            pBtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            pBtn.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            pBtn.setMargins(dpToPx(context, 12), 0, 0, 0);
            imageButton.setLayoutParams(pBtn);
            imageButton.setId(imgId);
            imageButton.setOnClickListener(click);
            imageButton.setBackgroundColor(Color.TRANSPARENT);
            relativeLayout.addView(imageButton);
            // Falls back to a fixed bar color if the theme color cannot be read.
            try {
                relativeLayout.setBackgroundColor(ConfigProvider.getInstance(context).getThemeConfig().getTitleBarColor());
            } catch (Exception e) {
                relativeLayout.setBackgroundColor(0xFF0086D0);
            }
            imageButton.setImageResource(Res.drawable("umcsdk_return_bg"));
        }
        return relativeLayout;
    }


    /**
     * dp转px
     */
    public static int dpToPx(Context context, float dp) {
        // Negative values such as MATCH_PARENT (-1) and WRAP_CONTENT (-2) are returned without
        // scaling.
        if (dp < 0) {
            return (int) dp;
        }
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel: 49dp at density 1.5 gives
            // 73.5 + 0.5 = 74.
            return (int) (dp * scale + 0.5f);
        } catch (Exception exception) {
        }
        // If the resources cannot be read, the dp value is returned unscaled.
        return (int) dp;
    }


    /**
     * 获取屏幕宽度
     *
     * @param context上下文
     * @return 宽度 int
     */
    public static int getScreenWidth(Context context) {
        // Works like the height helper but reads the width, and returns 0 when no window service
        // is returned.
        int width = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            width = dm.widthPixels;
        }
        return width;
    }


}
