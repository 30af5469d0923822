/*
 * Keeps typed and pasted text out of the field when one of its filters objects. Keyboard input
 * goes through a wrapped InputConnection whose commitText runs checkConstraints first, and the
 * paste menu item runs the clipboard text through the same check. A filter that accepts the edit
 * and returns a non-empty message rejects it and shows that message as a toast.
 */
package cn.m4399.operate.component;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;

public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {

    private TextInputFilter[] constraints;
    private int constraintLength;

    public ConstraintEditText(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor, so the editor action listener is set on
        // this path too.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * Reads only the first item of the primary clip; returns null when there is no clipboard
     * service, no clip or no text.
     */
    private String getCopied() {
        ClipboardManager clip =
                (ClipboardManager) AlContext.appContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clip != null && clip.getPrimaryClip() != null) {
            // Clips without text (e.g. a uri) have no text to check.
            CharSequence copied = clip.getPrimaryClip().getItemAt(0).getText();
            return copied != null ? copied.toString() : null;
        }
        return null;
    }

    public int getConstraintLength() {
        return constraintLength;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection cxn = super.onCreateInputConnection(outAttrs);
        boolean hasConstrains = constraints != null && constraints.length > 0;
        // Without filters the plain connection is returned and keyboard input is not checked; an
        // empty array counts as no filters.
        return hasConstrains ? new ConstraintInputConnection(cxn, true) : cxn;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            String copied = getCopied();
            // An empty or non-text clip skips the check and pastes normally; a rejected paste
            // returns true so the item counts as handled and nothing is inserted.
            if (!TextUtils.isEmpty(copied) && !checkConstraints(copied)) {
                return true;
            }
        }

        return super.onTextContextMenuItem(id);
    }

    public void setConstraintLength(int constraintLength) {
        this.constraintLength = constraintLength;
    }

    public void setConstraints(TextInputFilter... constraints) {
        this.constraints = constraints;
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnEditorActionListener(this);
    }

    private boolean checkConstraints(CharSequence text) {
        if (constraints == null) {
            return true;
        }
        Editable current = getText();
        // Filters see the text and cursor start as they are before the new text goes in.
        int position = getSelectionStart();
        for (TextInputFilter filter : constraints) {
            // The first filter that accepts and returns a message ends the loop; later filters are
            // not asked.
            if (filter.accept(current, position, text.toString())) {
                String message = filter.filter(current, position, text.toString());
                if (!TextUtils.isEmpty(message)) {
                    ActivityExt.toast(message);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves every editor action to the default handling.
        return false;
    }

    private class ConstraintInputConnection extends InputConnectionWrapper implements InputConnection {

        ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // The && short-circuits, so rejected text never reaches the wrapped connection.
            return checkConstraints(text) && super.commitText(text, newCursorPosition);
        }
    }
}
