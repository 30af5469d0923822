/*
 * A text field for an ID card number that limits input to the constraint length in plain
 * characters. It installs one filter every time an input connection is created. The filter returns
 * a formatted limit message when the existing text plus the incoming text would be longer than the
 * limit, and an empty string otherwise.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.component.ConstraintEditText;
import cn.m4399.operate.component.TextInputFilter;
import cn.m4399.operate.support.Res;

public class IdCardSerialEditText extends ConstraintEditText {

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextInputFilter[] createConstraints() {
        return new TextInputFilter[] {
                new TextInputFilter() {

                    // With a limit of 18 and 17 characters present, one more character returns "",
                    // while a two-character insert (19 > 18) returns the message with 18. A limit
                    // of 0 or less always returns "".
                    @Override
                    public String filter(Editable dest, int start, String source) {
                        return getConstraintLength() > 0
                                && (dest.length() + source.length() > getConstraintLength()) ?
                                Res.getString(Res.string("m4399_ope_bind_id_card_max"),
                                        new Object[]{"" + getConstraintLength()}) :
                                "";
                    }
                }
        };
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }

    public IdCardSerialEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setInputType(InputType.TYPE_NULL);
    }
}
