/*
 * A text view that applies the bundled custom font in all three constructors, giving plain labels
 * the same typeface as the library's other custom-font widgets.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.privitia.lecturecapturelib.R;

public class PrivitiaTextView extends AppCompatTextView {

    public PrivitiaTextView(Context context) {
        super(context);
        init();
    }

    public PrivitiaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrivitiaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called after super so getContext() is available, and it overrides any typeface that XML
     * attributes or the style applied.
     */
    private void init() {
        setTypeface(ResourcesCompat.getFont(getContext(),R.font.customfont));
    }

}
