package cn.m4399.operate;

/**
 * Builds the trace that tells the game box where the user came from: the steps joined by "-".
 */
public class TextBuilder {
    private final StringBuilder text = new StringBuilder();

    public TextBuilder append(String step) {
        // Null and empty steps are skipped, so no leading or doubled "-" appears: "a", "", "b"
        // give "a-b".
        if (null != step && step.length() > 0) {
            if (text.length() > 0) {
                text.append('-');
            }
            text.append(step);
        }
        return this;
    }

    public String build() {
        return text.toString();
    }
}
