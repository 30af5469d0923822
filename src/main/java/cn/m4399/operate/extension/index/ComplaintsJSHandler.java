package cn.m4399.operate.extension.index;

import android.webkit.JavascriptInterface;

/**
 * Bridge that a complaint page calls, under the name "CommitComplaintsSuccess", once the complaint
 * is sent.
 */
public class ComplaintsJSHandler {
    private OnComplaintListener listener;

    public void setListener(OnComplaintListener listener) {
        this.listener = listener;
    }

    /**
     * Called from page script, on a binder thread.
     */
    @JavascriptInterface
    public void onCommitSuccess() {
        // The listener also runs on that thread, so any UI work it does must be moved to the main
        // thread.
        if (listener != null) {
            listener.onComplaintCommitted();
        }
    }

    public interface OnComplaintListener {
        void onComplaintCommitted();
    }
}
