/*
 * Groups the small value types used by the floating ball: a mutable WindowBuilder holding the host
 * activity plus position and logo style, a fluent PromptBuilder whose build() copies its fields
 * into a FabPrompt, and two single-method callback interfaces. Every setter returns the same
 * builder so calls chain; nothing here validates values or shows anything.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

class FabBuilders {
    // Create the builder for the floating window.
    static WindowBuilder createWindowBuilder(Activity activity) {
        return new WindowBuilder(activity);
    }

    static class WindowBuilder {
        final Activity activity;
        /**
         * Both ints stay 0 unless a setter runs; FabController passes -1 as position when no
         * position is configured, otherwise the ordinal of the configured value.
         */
        int logoStyle = 0;
        int position = 0;

        WindowBuilder(Activity activity) {
            this.activity = activity;
        }

        WindowBuilder setPosition(int position) {
            this.position = position;
            return this;
        }

        WindowBuilder setLogoStyle(int style) {
            this.logoStyle = style;
            return this;
        }
    }

    static class PromptBuilder {
        String title;
        String content;
        String tip;
        boolean hasAction;
        boolean cancelable;

        /**
         * All strings start empty rather than null, so a prompt built without setTitle or setTip
         * still carries non-null text, and both flags start false.
         */
        PromptBuilder() {
            title = "";
            content = "";
            tip = "";
            hasAction = false;
            cancelable = false;
        }

        PromptBuilder setContent(String prompt) {
            this.content = prompt;
            return this;
        }

        PromptBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        PromptBuilder setTip(String tip) {
            this.tip = tip;
            return this;
        }

        PromptBuilder setHasAction(boolean hasAction) {
            this.hasAction = hasAction;
            return this;
        }

        PromptBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call makes a new FabPrompt from the builder's current values, so setter calls made
         * afterwards do not change prompts already built.
         */
        FabPrompt build() {
            return new FabPrompt(this);
        }
    }

    static class FabPrompt {
        final String title;
        final String content;
        final boolean hasAction;
        final boolean cancelable;
        final String tip;

        /**
         * Unlike the copied fields these are mutable and not set by the constructor, so they stay
         * 0 and null until other code assigns them.
         */
        float offsetX, offsetY;
        float scale;
        String[] buttons;

        FabPrompt(PromptBuilder builder) {
            title = builder.title;
            content = builder.content;
            hasAction = builder.hasAction;
            cancelable = builder.cancelable;
            tip = builder.tip;
        }
    }

    interface PromptAction {
        /**
         * Call-back to introduce action implementation.
         */
        void onAction();
    }

    interface FabCallback {
        /**
         * Call-back for logo clicked.
         */
        void onFabAction();
    }
}
