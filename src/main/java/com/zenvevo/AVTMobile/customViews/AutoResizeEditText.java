/*
 * A phone-number field that keeps only digits and '+' and fits the text to the view width by
 * changing the font size one pixel at a time. It shrinks on insertions and grows back on
 * deletions, never going above the starting size or below half of it. When input holds any other
 * character, the stripped text is set back, and that call enters onTextChanged again with text
 * that passes the check.
 */
package com.zenvevo.AVTMobile.customViews;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;

public class AutoResizeEditText extends AppCompatEditText {

    private final float maxTextSize;
    private final float minTextSize;
    private float currentTextSize;

    public AutoResizeEditText(Context context) {
        this(context, null);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Bounds are taken in pixels from the size set at inflation; for example 48px gives a
        // range of 24px to 48px.
        maxTextSize = this.getTextSize();
        minTextSize = maxTextSize / 2;
        currentTextSize = maxTextSize;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        // An empty string or one made only of digits and '+' is sized; anything else goes to the
        // stripping branch.
        if (text.length() <= 0 || text.toString().matches("^[+0-9]+$")) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);

            TextPaint textPaint = this.getPaint();
            final int availableWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
            float textWidth = textPaint.measureText(text.toString());

            // Width is 0 before layout, so no sizing happens then, and shrinking runs only when
            // characters were added.
            if (availableWidth > 0 && lengthAfter > lengthBefore) {
                while (textWidth > availableWidth && currentTextSize > minTextSize) {
                    currentTextSize = currentTextSize - 1;
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
                    textWidth = textPaint.measureText(text.toString());
                }
            }

            if (availableWidth > 0 && lengthAfter < lengthBefore) {
                if (text.length() == 0) {
                    currentTextSize = maxTextSize;
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
                }
                // Each step adds the width of the character at the edit point as a margin. After a
                // deletion at the end, start can be past the last index, so the measure throws, is
                // reported, and the margin is 0.
                while (textWidth < availableWidth && currentTextSize < maxTextSize) {
                    currentTextSize = currentTextSize + 1;
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
                    float charWidth = 0;
                    try {
                        charWidth = textPaint.measureText(text, start, start + 1);
                    } catch (IndexOutOfBoundsException e) {
                        trackException(e);
                    }
                    textWidth = textPaint.measureText(text.toString()) + charWidth;
                }
            }
        } else {
            // String contains characters other than allowed
            this.setText(text.toString().replaceAll("[^\\d+]", ""));
            // Puts the cursor at the end after the text is replaced.
            this.setSelection(this.length());
        }

    }

    private static final String CLASS_NAME = "AutoResizeEditText";

    private static void trackException(Throwable e) {
        AvtGoogleAnalitics.trackException(e, CLASS_NAME);
    }
}
