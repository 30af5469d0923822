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

public class IdCardNameEditText extends ConstraintEditText {

    // 匹配双字节字符（中文、全角字符等）
    private final static String chineseCharRegex = "[\u0391-\uFFE5]";

    /**
     * 计算字符串的显示长度，双字节字符计为 2
     */
    private static int displayLength(String str) {
        // Each UTF-16 unit is counted on its own. For "张a" the result is 2 + 1 = 3, an empty
        // string gives 0, and a surrogate pair counts as 4 because both units fall inside the
        // range.
        int length = 0;
        for (int index = 0; index < str.length(); index++) {
            String nextLenChar = str.substring(index, index + 1);
            if (nextLenChar.matches(chineseCharRegex)) {
                length += 2;
            } else {
                length++;
            }
        }
        return length;
    }

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A new filter array is built and set on every call, replacing whatever constraints were
        // set before.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }

    public IdCardNameEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only this constructor sets the input type; the two-argument constructor leaves it as it
        // is.
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private TextInputFilter[] createConstraints() {
        return new TextInputFilter[] {
                new TextInputFilter() {
                    // With a constraint length of 5 the width budget is 10. An existing "张三" (4)
                    // plus an incoming "李四五" (6) gives 10 and returns "". One more ASCII character
                    // makes 11 > 10, which returns the message formatted with 5 and 10. A length
                    // of 0 or less always returns "".
                    @Override
                    public String filter(Editable dest, int start, String source) {
                        // 中文占两个字符，输入时计算中英文混合的字符数
                        return getConstraintLength() > 0
                                && (displayLength(dest.toString()) + displayLength(source.toString()) > getConstraintLength() * 2) ?
                                Res.getString(Res.string("m4399_ope_bind_id_real_name_max"),
                                        new Object[]{"" + getConstraintLength(), "" + getConstraintLength() * 2})
                                : "";
                    }
                }
        };
    }
}
