/*
 * A checkbox that sets the bundled custom font in all three constructors, so code-built and
 * XML-inflated instances share one typeface.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;

import com.privitia.lecturecapturelib.R;

public class PrivitiaCheckBox extends AppCompatCheckBox {

    public PrivitiaCheckBox(Context context) {
        super(context);
        init();
    }

    public PrivitiaCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrivitiaCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after super returns, so the font overrides any typeface set from XML attributes or the
     * default style.
     */
    private void init() {
        setTypeface(ResourcesCompat.getFont(getContext(),R.font.customfont));    }
}
