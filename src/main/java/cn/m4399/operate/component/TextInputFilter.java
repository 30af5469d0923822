package cn.m4399.operate.component;

import android.text.Editable;

/**
 * Hook for rewriting text typed into an input field before it is shown.
 */
public abstract class TextInputFilter {
    // Process inputted data. Lets the normalized data be filled back to the text area.
    protected abstract String filter(Editable editable, int length, String text);

    // Allow the text input to be accepted or not.
    boolean accept(Editable editable, int length, String text) {
        // Allow it by default.
        return true;
    }
}
