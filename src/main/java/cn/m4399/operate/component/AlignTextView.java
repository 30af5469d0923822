package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @hide Customized text view.
 *     <p><b>Supported tags</b>
 *     <pre>
 *     - &lt;b&gt;...&lt;/b&gt;
 *     - &lt;font color="..."&gt;...&lt;/font&gt;
 *     - {@code <font size="..." />}
 *     - &lt;b&gt;&lt;font color="...">&lt;/font&gt;&lt;/b&gt;
 *     - &lt;a href="...">&lt;/a&gt;
 *     - &lt;a href="..." style="{@code color:xxx}">&lt;/a&gt;
 *     - {@code <br/> }
 *     </pre>
 */
public class AlignTextView extends View {

    /**
     * Parse {@code <font color="xxx">yyy</font>, <a href="xxx">zzz</a>, <br/>} simply
     *
     * <pre>
     * {@code
     * <font color="..."> ... </font>: g1, g2
     * <b> <font color="..."> ... </font> </b> : g3, g4
     * <b> ... </b>: g5
     * <a href="..."> ... </a> : g6, g7
     * <a href="..." style="color: ...">...</a> : g8, g9, g10
     * <font size="..."/>: g11
     * <br/> : x
     * }
     * </pre>
     */
    private static final String INLINE_TAG_PATTERN =
            "<font\\s+?"
                    + "color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>"
                    + "|<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>"
                    + "|<b\\s*?>(\\S*?)</b\\s*?>"
                    + "|<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>"
                    + "|<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>"
                    + "|<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>"
                    + "|<br\\s*?/\\s*?>";

    /**
     * Shared by every cell; typeface and color are reset per cell before each measure or draw, so
     * no earlier state can leak.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final ArrayList<Float> lineTops = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<CharCell> cells = new ArrayList<>();
    private final float spUnit =
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
    private final float dpUnit =
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    /**
     * Time of the last ACTION_DOWN, used to reject long presses as clicks.
     */
    private long lastDownTime;
    private AlListener<String> labelClickListener;

    private String text = "";
    private float lineHeight;
    private float textSize;
    private float paddingHorizontal;
    private float paddingVertical;
    private float lineSpacing;
    private int textColor;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initPaint();
    }

    private void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing * dpUnit;
    }

    private void initPaint() {
        textSize = 13 * spUnit;
        paddingHorizontal = 0 * dpUnit;
        paddingVertical = paddingHorizontal;
        lineSpacing = 0.1F * textSize;
        textColor = Color.BLACK;
        text = "";

        parseSpans();
        updateMetrics();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    private void setTextSizeSp(float textSize) {
        this.textSize = textSize * spUnit;
        paint.setTextSize(this.textSize);
    }

    /**
     * Set horizontal padding of your text view
     *
     * @param padding Padding by dp unit
     */
    public void setPaddingHorizontal(float padding) {
        this.paddingHorizontal = padding * dpUnit;
    }

    /**
     * Set vertical padding of your text view
     *
     * @param padding Padding by dp unit
     */
    public void setPaddingVertical(float padding) {
        this.paddingVertical = padding * dpUnit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // Line positions are recorded anew on every draw.
        lineTops.clear();
        // Draw the text for each line.
        float y = paddingVertical + this.textSize;
        for (int i = 0; i < lines.size(); ++i) {
            // Cell ranges are rebuilt here, so a tap only hits after at least one draw.
            drawLine(canvas, lines.get(i), y, i);
            // Records this line's baseline; the next line's cells use it as their top edge.
            lineTops.add(y);
            y += lineHeight + lineSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Sync height with UI and specWidth for directing how lines are broken.
        float contentHeight = layoutLines(specWidth);
        // Width is the widest laid-out line plus padding, not the spec width, so the view shrinks
        // to fit its text.
        float width = measureMaxWidth(), height = contentHeight;

        super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                performClick();
                break;
            case MotionEvent.ACTION_UP:
                // Holds over 500 ms are consumed without firing a label click.
                if (System.currentTimeMillis() - lastDownTime > 500) {
                    return true;
                }
                float xPos = event.getX();
                float yPos = event.getY();
                for (CharCell cell : cells) {
                    float[] rangeX = cell.xRange;
                    float[] rangeY = cell.yRange;
                    if (rangeX == null || rangeY == null) {
                        continue;
                    }
                    // Notify users for clicking a label, like <a href="...">...</a>.
                    if (isInRange(xPos, rangeX[0], rangeX[1])
                            && isInRange(yPos, rangeY[0], rangeY[1])) {
                        if (!TextUtils.isEmpty(cell.url) && labelClickListener != null) {
                            labelClickListener.onFinished(new AlResult<>(AlResult.OK, cell.url));
                            // Stops after the first matching cell, so overlapping ranges notify
                            // once.
                            return false;
                        }
                    }
                }
                break;
            default:
                // Nothing to do.
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Make message label clickable. */
    public void setOnALabelClick(AlListener<String> listener) {
        this.labelClickListener = listener;
    }

    private void setTextColor(int textColor) {
        this.textColor = textColor;
        paint.setColor(textColor);
    }

    private void updateMetrics() {
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Measured with the bold typeface so bold and plain text share one line height.
        lineHeight = (fm.bottom - fm.top);
    }

    private float measureMaxWidth() {
        List<Float> widths = new ArrayList<>();

        for (Line line : lines) {
            float width = 2 * paddingHorizontal;
            for (CharCell wc : line.cells) {
                width += wc.width + line.extraSpace;
            }
            widths.add(width);
        }
        // Collections.max throws on an empty list; layoutLines always adds at least one line, so
        // this is never empty.
        return Collections.max(widths);
    }

    private void setText(String text) {
        if (text == null) {
            return;
        }
        this.text = text;

        parseSpans();

        updateMetrics();
        requestLayout();
    }

    /**
     * @param message The message
     * @param dpSizeColorRid ex: android.R.color.black
     * @param lineSpace space to previous line
     * @param spSizeFont ex: 13
     */
    public void setData(String message, int dpSizeColorRid, float lineSpace, int spSizeFont) {
        // Empty or null message hides the view; setText then ignores null, keeping the previous
        // text.
        setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);

        setTextColor(Res.getColor(dpSizeColorRid));
        setLineSpacing(lineSpace);
        setTextSizeSp(spSizeFont);
        setText(message);
    }

    public boolean isInRange(float x, float down, float up) {
        // True when down <= x <= up, bounds included; e.g. x=5 in [3,8] gives max 5 == min 5.
        return Math.max(down, x) == Math.min(x, up);
    }

    public void setDataAndInvalidate(
            String message, int dpSizeColorRid, float lineSpace, int spSizeFont) {
        setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);

        setTextColor(Res.getColor(dpSizeColorRid));
        setLineSpacing(lineSpace);
        setTextSizeSp(spSizeFont);
        setText(message);
        invalidate();
    }

    private void drawLine(Canvas canvas, Line line, float y, int lineIdx) {
        int count = line.cells.length;
        float x = paddingHorizontal;

        for (int i = 0; i < count; ++i) {
            CharCell cell = line.cells[i];

            // [x1, x2] for one char(including the extra space after it).
            paint.setTypeface(cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setColor(cell.color);
            canvas.drawText(cell.text, x, y, paint);
            // The cell owns the gap after it, so justified lines leave no dead zones between
            // clickable chars.
            cell.xRange = new float[] {x, x + cell.width + line.extraSpace};
            // [top, bottom] for one line.
            cell.yRange =
                    lineIdx == 0
                            ? new float[] {0, y}
                            : new float[] {lineTops.get(lineIdx - 1), y};

            x += cell.width + line.extraSpace;
        }
    }

    /** Sync with specWidth, then the text will be laid out. */
    private float layoutLines(float specWidth) {
        lines.clear();

        float w = 0;
        // Now got the width available.
        float maxWidth = specWidth - 2 * paddingHorizontal;
        int start = 0, line = 0;

        for (int i = 0; i < cells.size(); ++i) {
            CharCell wc = cells.get(i);
            // A <br/> cell closes the current line and is itself left out of both lines.
            if (wc.newLine) {
                lines.add(buildLine(start, i, 0));

                start = i + 1;
                w = 0;
                ++line;
                continue;
            }

            if (wc.bold) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
            // Width is recomputed each layout because typeface and text size may have changed.
            wc.width = paint.measureText(wc.text);
            w += wc.width;

            // Recreate line to update extra space if width exceeds, then reset
            // the current line.
            if (w > maxWidth) {
                // When the very first char of a line overflows alone, i == start and this divides
                // by zero, giving an infinite or NaN gap.
                float extraSpace = (maxWidth - w + wc.width) / (i - start);
                lines.add(buildLine(start, i, extraSpace));

                start = i;
                w = wc.width;
                ++line;
            }
        }

        // The final line is always added, even if empty, so there is at least one line.
        lines.add(buildLine(start, cells.size(), 0));

        // Height for n = line+1 lines: n line heights, line gaps, top and bottom padding.
        return (line + 1) * lineHeight + line * lineSpacing + 2 * paddingVertical;
    }

    private Line buildLine(int start, int end, float extraWidth) {
        int chars = end - start;
        Line l = new Line();
        l.cells = new CharCell[chars];
        l.extraSpace = extraWidth;
        for (int i = start; i < end; ++i) {
            l.cells[i - start] = cells.get(i);
        }
        return l;
    }

    private void parseSpans() {
        cells.clear();

        // Groups follow the alternation order listed in the pattern doc; reordering alternatives
        // shifts every index below.
        Pattern p = Pattern.compile(INLINE_TAG_PATTERN);

        // Keep the order of spans.
        List<Span> spans = new ArrayList<>();
        Matcher m = p.matcher(text);
        while (m.find()) {
            Span s = new Span();
            s.rawMatch = m.group(0);

            if (m.group(1) != null) {
                // color span: <font color="xxx">...</font>
                s.color = parseColorOr(m.group(1), textColor);
                s.text = m.group(2);

            } else if (m.group(3) != null) {
                // label and color span: <b><font color="xxx">...</font></b>
                s.color = parseColorOr(m.group(3), textColor);
                s.text = m.group(4);
                s.bold = true;

            } else if (m.group(5) != null) {
                // label span: <b>...</b>
                s.text = m.group(5);
                s.bold = true;
                s.color = textColor;

            } else if (m.group(6) != null) {
                // clickable span: <a href="xxx">...</a>
                s.url = m.group(6);
                s.text = m.group(7);
                s.color = textColor;

            } else if (m.group(8) != null) {
                // color clickable span: <a href="..." style="color: xxx">...</a>
                s.url = m.group(8);
                s.color = parseColorOr(m.group(9), textColor);
                s.text = m.group(10);

            } else if (m.group(11) != null) {
                // font size span: <font size="xx"/>
                float size = 13;
                try {
                    size = Float.parseFloat(m.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                setTextSizeSp(size);
                // No text of its own.
                s.text = "";

            } else {
                // line break: <br/>
                s.text = "enter";
            }

            spans.add(s);
        }

        int start = 0;
        for (Span span : spans) {
            // Put the chars that have no tags.
            int subStart = text.indexOf(span.rawMatch, start);
            // Plain chars between tags become default-colored cells, one per UTF-16 char.
            while (start < subStart) {
                CharCell c = new CharCell(textColor);
                c.text = String.valueOf(text.charAt(start));
                cells.add(c);
                ++start;
            }

            if (span.text.isEmpty()) {
                // A single empty cell for the span without text.
                CharCell ec = new CharCell(textColor);
                ec.text = "";
                cells.add(ec);

            } else if (span.text.equals("enter")) {
                // Keep <br/> as an empty cell that starts a new line.
                CharCell nc = new CharCell(textColor);
                nc.text = "";
                nc.newLine = true;
                cells.add(nc);

            } else {
                // Put the chars that need to be marked in tags.
                for (char c : span.text.toCharArray()) {
                    String value = String.valueOf(c);
                    CharCell wc = new CharCell(textColor);
                    wc.text = value;
                    wc.color = span.color;
                    wc.bold = span.bold;
                    wc.url = span.url;

                    cells.add(wc);
                }
            }
            // Skip past the tag so its markup is never drawn.
            start = subStart + span.rawMatch.length();
        }

        // Put the remnant chars that have no tags if needed.
        while (start < text.length()) {
            CharCell c = new CharCell(textColor);
            c.text = String.valueOf(text.charAt(start));
            cells.add(c);
            ++start;
        }
    }

    private static int parseColorOr(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static class Line {
        CharCell[] cells;
        float extraSpace;
    }

    private static class Span {
        String rawMatch;
        String text;
        String url;
        int color;
        boolean bold;
    }

    private static class CharCell {
        // word
        String text;
        String url;
        float width;
        int color;
        // bold or normal
        boolean bold;
        // If true, the start char for a new line, not drawn
        boolean newLine;
        // The range of x-axis of the char
        float[] xRange;
        // The range of y-axis of the char's line
        float[] yRange;

        CharCell(int color) {
            this.color = color;
        }
    }
}
