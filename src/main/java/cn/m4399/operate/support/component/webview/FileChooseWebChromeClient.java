/*
 * Adds file upload to BaseWebChromeClient by launching a picker from the hosting HtmlFragment and
 * returning the chosen uri to the WebView. On LOLLIPOP+ onShowFileChooser keeps an array callback
 * and uses request code 100. The older openFileChooser variants keep a single-uri callback and use
 * code 2. The fragment must forward its onActivityResult here so the stored callback is answered
 * and cleared.
 */
package cn.m4399.operate.support.component.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

public class FileChooseWebChromeClient extends AlWebView.BaseWebChromeClient {
    private static final int REQUEST_SELECT_FILE = 100;
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private final HtmlFragment htmlFragment;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView view) {
        super(view);
        this.htmlFragment = htmlFragment;
    }

    /**
     * Opens the file explorer app directly for image selection.
     */
    private boolean tryMiuiFileChooser(Intent intent) {
        // Changes the caller's intent in place and returns false only when starting the activity
        // throws.
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Picks the callback by API level. Each callback is answered once and then cleared, so a
        // repeated result is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessageArray == null) {
                    return;
                }
                uploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessageArray = null;
            }

        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (uploadMessage == null) {
                    return;
                }
                // A cancelled pick or missing data hands null to the WebView, which ends the
                // pending upload.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent
                        .getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }

    }

    @Override
    public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // A still-pending earlier callback is answered with null first so it does not stay open.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }

        uploadMessageArray = filePathCallback;
        try {
            htmlFragment.startActivityForResult(fileChooserParams.createIntent(),
                    REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // Without a picker the callback is dropped, and false tells the WebView no chooser was
            // shown.
            uploadMessageArray = null;
            ActivityExt.toast(Res.string("m4399_webview_show_file_chooser_failed"));
            return false;
        }
        return true;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                   String capture) {
        // update the message
        uploadMessage = uploadMsg;
        // Offers images only, whatever acceptType and capture request.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // create the chooser
        Intent chooser = Intent.createChooser(intent, "File Browser");

        htmlFragment.startActivityForResult(chooser, FILE_CHOOSER_RESULT_CODE);
    }

    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // update the message
        uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // create the chooser
        Intent chooser = Intent.createChooser(intent, "File Chooser");
        htmlFragment.startActivityForResult(chooser, FILE_CHOOSER_RESULT_CODE);
    }
}
