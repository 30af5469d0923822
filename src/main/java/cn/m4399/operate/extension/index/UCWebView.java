/*
 * An AlWebView whose destruct is overridden with an empty body, so calling destruct on this view
 * performs no teardown.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.util.AttributeSet;

import cn.m4399.operate.support.component.webview.AlWebView;

public class UCWebView extends AlWebView {

    public UCWebView(Context context) {
        super(context);
    }

    public UCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void destruct() {
    }
}
