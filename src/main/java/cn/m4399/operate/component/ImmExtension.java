/*
 * Lets page scripts in an AlWebView use a native input dialog instead of in-page text entry. A
 * script calls onInputStart with an input id, an initial value and JSON settings, and the bridge
 * opens an InputDialog on the UI thread. The dialog can end by the done key, the confirm button, a
 * detected keyboard dismissal or the host activity pausing. In each of these cases the text goes
 * back through onInputFinish, Base64-encoded, to the page's onInputFinish function with the same
 * id. InputPositionWatcher polls the edit text's screen position to notice that the keyboard has
 * closed, and MaxLengthConstraint caps the combined text length.
 */
package cn.m4399.operate.component;

import static cn.m4399.operate.extension.fab.FabController.LOG;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.security.Encode;

import org.json.JSONObject;

/**
 * IME extension window
 *
 */
public class ImmExtension {
    private final Activity mActivity;
    private final AlWebView mWebView;

    public ImmExtension(Activity activity, AlWebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @JavascriptInterface
    public void onInputStart(final String inputId, final String inputValue, final String extra) {
        // JavascriptInterface methods are called off the main thread, so creating the dialog is
        // posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.v("imm inputId:{0}, inputValue:{1}, extra settings: {2}",
                            inputId,
                            inputValue,
                            extra);
                    // extra must be a JSON object string. A parse error, or any exception while
                    // building or showing the dialog, is reported to the page as onInputError with
                    // the input id.
                    new InputDialog(mActivity, inputId, inputValue, new JSONObject(extra)).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    mWebView.invokeJsMethod("onInputError", inputId);
                }
            }
        });
    }

    private void onInputFinish(final String inputId, final CharSequence value) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page always receives the text Base64-encoded, never raw, and has to decode
                // it.
                String encodeInputValue = Encode.base64(value);
                mWebView.invokeJsMethod("onInputFinish", inputId, encodeInputValue);
            }
        });
    }

    /**
     * Watch if Ime should be removed
     */
    abstract static class InputPositionWatcher implements Runnable {
        /**
         * Number of pixels the edit text must fall below its highest recorded position before the
         * keyboard counts as dismissed.
         */
        private static final int MAX_DELTA = 360;
        private final EditText editText;
        // Lowest Y position value on screen seen so far.
        private int minY;
        // Stops the periodic position check.
        private boolean finished;

        /**
         * Construct window watcher.
         *
         * @param editText current focused {@link EditText} of Ime dialog.
         * @param window   current visible window.
         */
        public InputPositionWatcher(EditText editText, Window window) {
            this.editText = editText;
        }

        // Stop launching further checks.
        public void stop() {
            finished = true;
        }

        void resetMinY() {
            // Zero makes the next run compute a fresh starting threshold instead of comparing
            // positions.
            minY = 0;
        }

        abstract void onKeyboardDismissed();

        @Override
        public void run() {
            int thisY = getScreenY();
            LOG.v("Location on screen, y:{0}, minY:{1}, {2}, {3}",
                    thisY,
                    minY,
                    String.valueOf(hashCode()),
                    Res.screenHeight() >> 1);

            // Example on a 1920 px portrait screen. The first run sets minY to 960. As the
            // keyboard lifts the dialog, minY follows the edit text up, say to 900. When a later
            // run reads y 1800, 1800 - 900 = 900 > 360, so onKeyboardDismissed fires and minY is
            // zeroed. A run that only sets minY makes no comparison.
            if (minY == 0) {
                // First run or after a reset: start from a default threshold.
                minY = OperateCenter.getInstance().getConfig().isPortrait() ? Res.screenHeight() >> 1
                        : Res.screenHeight() * 3 / 4;
            } else if (thisY < minY) {
                // Track the highest position of the input view.
                minY = thisY;
                LOG.v("change minY: {0}", minY);
            } else if (thisY - minY > MAX_DELTA) {
                // The callback runs before the finished check, so a callback that stops the
                // watcher (as the dialog's dismiss does) also prevents the re-post below.
                onKeyboardDismissed();
                minY = 0;
            }

            // Launch next check.
            if (finished) {
                return;
            }
            // Checks again every 400 ms on the edit text's message queue until stop() is called.
            editText.postDelayed(this, 400);
        }

        private int getScreenY() {
            // getLocationOnScreen fills x and then y; only y is used.
            int[] location = {0, 0};
            editText.getLocationOnScreen(location);
            return location[1];
        }
    }

    /**
     * The input assist window that is suspended at the input method.
     */
    private class InputDialog extends Dialog {
        private final String tips;
        private final String inputType;
        private final int maxEms;
        private final boolean multiLine;
        private final String inputId;
        private final String initialValue;
        private InputPositionWatcher watcher;
        private ConstraintEditText inputView;
        private ActivityLifecycle lifecycleCallbacks;

        public InputDialog(Activity activity,
                           String inputId,
                           String inputValue,
                           JSONObject extra) {
            super(activity, Res.style("m4399.Operate.ImmAssistDialog.Theme"));

            this.inputId = inputId;
            this.initialValue = inputValue;
            this.tips = extra.optString("tips", "");
            this.multiLine = extra.optBoolean("multi_lines", false);
            // maxEms defaults to 10000 characters and is passed to MaxLengthConstraint. inputType
            // defaults to "text", and only "number" changes the field in setupInput.
            this.maxEms = extra.optInt("maxEms", 10000);
            this.inputType = extra.optString("inputType", "text");
            setOwnerActivity(activity);
            // Back presses and outside touches do not close the dialog; it closes only through the
            // done action, the confirm button, the watcher or the lifecycle callbacks set up in
            // show().
            setCancelable(false);
        }

        @Override
        public void dismiss() {
            super.dismiss();

            // Unregistering here limits the application-wide lifecycle callbacks to this dialog's
            // lifetime, so a dismissed dialog no longer reacts to pause or resume events.
            if (lifecycleCallbacks != null) {
                getOwnerActivity().getApplication()
                        .unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
            if (watcher != null) {
                inputView.removeCallbacks(null);
                // stop() keeps an already queued watcher run from posting another check.
                watcher.stop();
                watcher = null;
            }

            LOG.v("dismiss");
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // multi_lines chooses between two layouts, and show() looks up its views by id in
            // whichever one is set here.
            if (multiLine) {
                setContentView(Res.layout("m4399_ope_imm_window_3"));
            } else {
                setContentView(Res.layout("m4399_ope_imm_window"));
            }
        }

        @Override
        public void show() {
            // super.show() creates the dialog first if needed, which runs onCreate, so the content
            // views exist for the lookups below.
            super.show();

            LOG.v("show");
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                //  input dialog at the bottom
                layoutParams.gravity = Gravity.BOTTOM;
                dialogWindow.setAttributes(layoutParams);
            }

            // The input setup, done action, watcher and lifecycle hooks are installed only when
            // the layout contains this edit text.
            inputView = (ConstraintEditText) findViewById(Res.id("m4399_ope_imm_id_edittext"));
            if (inputView != null) {
                setupInput();
                // Action when keyboard presses the done key.
                inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the done action sends the text and closes the dialog. Returning
                        // false lets the editor's default handling still run for every action.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            outer().onInputFinish(inputId, inputView.getText().toString());
                            dismiss();
                        }
                        return false;
                    }
                });
                // Add size constraints on the input box.
                inputView.setConstraints(new MaxLengthConstraint(maxEms));
                // Check whether the keyboard is canceled.
                watcher = new InputPositionWatcher(inputView, getWindow()) {
                    @Override
                    void onKeyboardDismissed() {
                        // A dismissed keyboard is handled like a press of the confirm button: the
                        // text is sent and the dialog closes.
                        confirmInput();
                    }
                };
                inputView.requestFocus();
                // Posting queues the first position check instead of running it during show().
                inputView.post(watcher);

                // Handle application activity change events.
                lifecycleCallbacks = new ActivityLifecycle() {
                    @Override
                    public void onActivityPaused(Activity activity) {
                        super.onActivityPaused(activity);

                        // Leaving the activity sends the current text and closes the dialog
                        // instead of leaving it open behind.
                        confirmInput();
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        super.onActivityResumed(activity);

                        // Resets the threshold and queues a fresh position check after the
                        // activity resumes.
                        watcher.resetMinY();
                        inputView.post(watcher);
                    }
                };
                getOwnerActivity().getApplication()
                        .registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }

            TextView confirmBut = findViewById(Res.id("m4399_ope_imm_id_textview_confirm"));
            confirmBut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmInput();
                }
            });

            TextView titleView = findViewById(Res.id("m4399_ope_imm_id_textview_tips"));
            if (titleView != null) {
                titleView.setText(tips);
            }
        }

        /**
         * Final outer scope object.
         *
         * @return current scope object.
         */
        final ImmExtension outer() {
            return ImmExtension.this;
        }

        private void confirmInput() {
            if (inputView != null) {
                // Sends the text before closing, then toggles the soft keyboard so it does not
                // stay open once the dialog is gone.
                outer().onInputFinish(inputId, inputView.getText().toString());
                ((InputMethodManager) inputView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(0, 0);
            }
            // dismiss() runs even without an edit text, so the confirm button closes the dialog in
            // every case.
            dismiss();
        }

        private void setupInput() {
            // Always show the soft keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // Any inputType other than "number", including the default "text", leaves the layout's
            // input type unchanged.
            if ("number".equals(inputType)) {
                inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            // Filling the input value.
            if (!TextUtils.isEmpty(initialValue)) {
                inputView.setText(initialValue);
                inputView.setSelection(initialValue.length());
            }
        }
    }

    /**
     * A simple filter limits the maximum length
     * of the input text not exceeding specified parameter.
     */
    private static class MaxLengthConstraint extends TextInputFilter {
        private final int maxLength;

        public MaxLengthConstraint(int maxLength) {
            this.maxLength = maxLength;
        }

        private int lengthOf(String value) {
            return TextUtils.isEmpty(value) ? 0 : value.length();
        }

        @Override
        protected String filter(Editable origin, int start, String append) {
            // Example with maxLength 10: 8 existing characters plus 3 appended is 11 > 10, which
            // returns the warning text formatted with 10; a total of 10 or less returns "". A null
            // or empty append counts as 0.
            return lengthOf(String.valueOf(origin)) + lengthOf(append) > maxLength ? Res.getString(
                    Res.string("m4399_ope_uc_imm_warning"),
                    maxLength) : "";
        }
    }
}
