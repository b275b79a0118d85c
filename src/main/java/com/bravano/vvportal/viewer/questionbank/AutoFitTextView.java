/*
 * Shrinks a TextView's font so that its text fits the content area. The size the caller asks for
 * is kept in currentTextSize as an upper bound. On a size change, a text change or a setTextSize
 * call, refitText sets the area from the measured size minus the compound paddings, and
 * findBestSize binary-searches whole pixel sizes between 1sp and that bound, testing each with
 * checkFit on a copy of the paint. The chosen size goes to super.setTextSize in pixels, so the
 * requested bound is not overwritten.
 */
package com.bravano.vvportal.viewer.questionbank;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {

    private float lineSpacingMultiplier = 1.0f;

    private float lineSpacingExtra = 0.0f;

    /**
     * This is still false while the superclass constructor runs, so refits triggered there through
     * the overridden methods are skipped before textPaint and the sizes exist.
     */
    private boolean initialized = false;

    private float minTextSize;

    private float currentTextSize;

    private final RectF availableArea = new RectF();

    private final RectF textBounds = new RectF();

    private TextPaint textPaint;

    private int layoutWidth;

    private int desiredWidth;

    private int desiredHeight;

    private int textStyle;

    public AutoFitTextView(Context context) {
        this(context, null, android.R.attr.textViewStyle);
    }

    public AutoFitTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public AutoFitTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0f, getResources().getDisplayMetrics());
        // Reads back the size the superclass applied, replacing any value the overrides stored
        // during super construction.
        currentTextSize = getTextSize();
        textPaint = new TextPaint(getPaint());
        if (textStyle == 0) {
            textStyle = -1;
        }
        initialized = true;
    }

    // binary search between the minimum and the given maximum size for a size that fits
    private int findBestSize(int maxSize, int minSize, RectF r) {
        // checkFit never returns 0, so the loop ends only once low passes high; a fit raises low,
        // and a miss lowers high and best with it. With sizes 1 to 20 and fits up to 12, it tries
        // 10, 15, 12 and 13 and returns 12. If no size from minSize up fits, the result can fall
        // below minSize.
        int low = minSize - 1;
        int high = maxSize;
        int best = maxSize;
        while (low <= high) {
            best = low + high >>> 1;
            int compare = checkFit(best, r);
            if (compare < 0) {
                low = best + 1;
            } else if (compare > 0) {
                high = best - 1;
                best = high;
            } else {
                break;
            }
        }
        return best;
    }

    private void applyTextSize(int maxTextSize) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, findBestSize(maxTextSize, (int) minTextSize, availableArea));
    }

    // returns -1 when the text fits into availableSpace at textSize, 1 otherwise
    public int checkFit(int textSize, RectF availableSpace) {
        textBounds.setEmpty();
        textPaint.setTextSize(textSize);
        String text = getText().toString();
        // With maxLines 1 the text is measured unwrapped: one line of font spacing high and its
        // full advance wide.
        boolean singleLine = getMaxLines() == 1;
        if (singleLine) {
            textBounds.bottom = textPaint.getFontSpacing();
            textBounds.right = textPaint.measureText(text);
        } else {
            StaticLayout layout = new StaticLayout(text, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
            // TextView reports -1 when no line limit is set; a layout with more lines than the
            // limit fails before its height is checked.
            if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                return 1;
            }
            textBounds.bottom = (float) layout.getHeight();
            int lineCount = layout.getLineCount();
            int maxWidth = -1;
            int lineIndex = 0;
            while (lineIndex < lineCount) {
                // The widest line's extent becomes the width; lines are wrapped at layoutWidth,
                // which is also the area's width.
                if (maxWidth < ((int) layout.getLineRight(lineIndex)) - ((int) layout.getLineLeft(lineIndex))) {
                    maxWidth = ((int) layout.getLineRight(lineIndex)) - ((int) layout.getLineLeft(lineIndex));
                }
                lineIndex++;
            }
            textBounds.right = (float) maxWidth;
        }
        textBounds.offsetTo(0.0f, 0.0f);
        // availableArea keeps left and top at 0, so after the move to the origin only width and
        // height are compared; a height limit of 0 or less makes every size miss.
        return !availableSpace.contains(textBounds) ? 1 : -1;
    }

    public void refitText() {
        if (initialized) {
            int oldSize = (int) currentTextSize;
            int heightLimit = (getMeasuredHeight() - getCompoundPaddingBottom()) - getCompoundPaddingTop();
            layoutWidth = (getMeasuredWidth() - getCompoundPaddingLeft()) - getCompoundPaddingRight();
            // While the measured width is still 0, as before the first measure, layoutWidth is not
            // positive and the refit is skipped.
            if (layoutWidth > 0) {
                availableArea.right = (float) layoutWidth;
                availableArea.bottom = (float) heightLimit;
                applyTextSize(oldSize);
            }
        }
    }

    public void setDesiredSize(int width, int height) {
        desiredWidth = width;
        desiredHeight = height;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            refitText();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refitText();
    }

    @Override
    public void setTextSize(float size) {
        // The one-argument form treats the size as sp, as TextView does, and only updates the
        // bound before refitting.
        currentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        refitText();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        // Without a context, the system resources' display metrics convert the unit.
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        currentTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        refitText();
    }
}
