/*
 * Holds the SDK settings that Builder produces: screen and login orientation, game key, cloud
 * mode, floating logo style and position, and several feature switches. Builder fills defaults in
 * reset, and its orientation setters ignore unsupported values; build copies every field into a
 * new OperateConfig. Some getters compute their result instead of returning a stored value:
 * getOrientation consults the live activity from ProviderHub, getLoginOrientation falls back to
 * orientation, and getPopLogoStyle turns the enum into an index.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.provider.ProviderHub;

/**
 * SDK 初始化配置
 */
public class OperateConfig {

    /**
     * The application context taken from the Builder's context, or null if the Builder was given
     * null.
     */
    private final Context appContext;
    private final boolean debugEnabled;

    private final int orientation;
    /**
     * -1 means unset, and getLoginOrientation then returns orientation.
     */
    private final int loginOrientation;

    private final String gameKey;
    private final boolean forCloud;

    private final OperateConfig.PopLogoStyle popLogoStyle;
    private final PopWinPosition popWinPosition;

    private final boolean smEnable;
    private final boolean checkEnable;

    private final boolean compatNotch;
    /**
     * The only field that is not final, so code in this package can change it after build.
     */
    boolean supportExcess;

    /**
     * Copies every field from the builder, so later setter calls on the same builder do not alter
     * a config that is already built.
     */
    public OperateConfig(Builder builder) {
        appContext = builder.context;
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        loginOrientation = builder.loginOrientation;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
        forCloud = builder.forCloud;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
        smEnable = builder.smEnable;
        checkEnable = builder.checkEnable;
        compatNotch = builder.compatNotch;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getLoginOrientation() {
        // Uses the stored orientation field, not getOrientation(): with default settings it
        // returns SCREEN_ORIENTATION_LANDSCAPE even when forCloud or the current activity would
        // give portrait.
        return loginOrientation == -1 ? orientation : loginOrientation;
    }

    public int getOrientation() {
        // Cloud mode always reports portrait; otherwise the current activity's requested
        // orientation takes precedence, and the configured value is used only when ProviderHub has
        // no activity.
        Activity activity = ProviderHub.getInstance().getActivity();
        return isForCloud() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : (activity == null ? orientation : activity.getRequestedOrientation());
    }

    public int getPopLogoStyle() {
        int style = 0;
        // Maps POPLOGOSTYLE_ONE to POPLOGOSTYLE_FOUR onto 0 to 3; a null style, which
        // setPopLogoStyle(null) allows, makes this switch throw NullPointerException.
        switch (popLogoStyle) {
            case POPLOGOSTYLE_ONE:
                style = 0;
                break;
            case POPLOGOSTYLE_TWO:
                style = 1;
                break;
            case POPLOGOSTYLE_THREE:
                style = 2;
                break;
            case POPLOGOSTYLE_FOUR:
                style = 3;
                break;
            default:
                // ignore
        }
        return style;
    }

    public PopWinPosition getPopWinPosition() {
        // Null unless setPopWinPosition was called, since reset gives it no default.
        return popWinPosition;
    }

    public boolean getSMEnable() {
        return smEnable;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    public boolean isPortrait() {
        // Only the two portrait constants count; any other value, such as SENSOR_LANDSCAPE or an
        // activity's unspecified orientation, gives false.
        int orientation = getOrientation();
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    @Override
    public String toString() {
        // Lists every field except the application context.
        return "OperateConfig{" +
                "mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameKey='" + gameKey + '\'' +
                ", mForCloud=" + forCloud +
                ", mPopLogoStyle=" + popLogoStyle +
                ", mPopWinPosition=" + popWinPosition +
                ", mSMEnable=" + smEnable +
                ", mCheckEnable=" + checkEnable +
                ", mLoginOrientation=" + loginOrientation +
                ", mCompatNotch=" + compatNotch +
                ", mSupportExcess=" + supportExcess +
                '}';
    }

    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR
    }

    public enum PopWinPosition {
        POS_LEFT, POS_BOTTOM, POS_RIGHT, POS_TOP
    }

    public static class Builder {

        boolean debugEnabled;
        int orientation;
        boolean supportExcess;
        Context context;
        String gameKey;
        /**
         * Set to -1 here rather than in reset, so the login orientation follows orientation until
         * a valid value is set.
         */
        int loginOrientation = -1;
        boolean forCloud;
        PopLogoStyle popLogoStyle;
        PopWinPosition popWinPosition;
        boolean smEnable;
        boolean checkEnable;
        boolean compatNotch;

        public Builder(Context context) {
            // Stores context.getApplicationContext(); a null context is not rejected and leaves
            // the field null.
            if (context != null) {
                this.context = context.getApplicationContext();
            }
            reset();
        }

        /**
         * Defaults are landscape, style ONE, the sm and check switches on, and debug and
         * supportExcess off; forCloud, compatNotch and popWinPosition keep the Java defaults of
         * false and null.
         */
        private void reset() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            smEnable = true;
            checkEnable = true;
        }

        public OperateConfig build() {
            return new OperateConfig(this);
        }

        public Builder compatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        /**
         * 默认值为 true。
         *
         * @param checkEnable 是否开启检查
         */
        public Builder setCheckEnable(boolean checkEnable) {
            this.checkEnable = checkEnable;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setForCloud(boolean forCloud) {
            this.forCloud = forCloud;
            // Sets portrait even when forCloud is false. A later setOrientation(LANDSCAPE)
            // replaces the field and so changes getLoginOrientation, but getOrientation still
            // returns portrait while forCloud is true.
            this.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * 默认值：与 orientation 一致。<br>
         *
         * @param loginOrientation 可用值：
         *                         {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT},
         *                         {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE},
         *                         {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_PORTRAIT},
         *                         {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_LANDSCAPE}
         */
        public Builder setLoginOrientation(int loginOrientation) {
            // Unsupported values are ignored without error, so passing -1 cannot restore the
            // follow-orientation default once a value is set.
            if (isValidOrientation(loginOrientation)) {
                this.loginOrientation = loginOrientation;
            }
            return this;
        }

        /**
         * 默认值：{@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}.<br>
         *
         * @param orientation 可用值：
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT},
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE},
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_PORTRAIT},
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_LANDSCAPE}
         */
        public Builder setOrientation(int orientation) {
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        public Builder setPopLogoStyle(PopLogoStyle style) {
            this.popLogoStyle = style;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition position) {
            this.popWinPosition = position;
            return this;
        }

        /**
         * 默认值为 true。
         *
         * @param smEnable 是否开启平台防沉迷
         */
        public Builder setSMEnable(boolean smEnable) {
            this.smEnable = smEnable;
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }

        private boolean isValidOrientation(int orientation) {
            // Accepts exactly four constants: portrait and landscape, each fixed or sensor-driven.
            return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

    }
}
