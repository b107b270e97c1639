/*
 * A checked text view that applies the bundled custom font from every constructor, so list rows
 * and inflated layouts using it all render with one typeface.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.content.res.ResourcesCompat;

import com.privitia.lecturecapturelib.R;

public class PrivitiaCheckedTextView extends AppCompatCheckedTextView {

    public PrivitiaCheckedTextView (Context context) {
        super(context);
        init();
    }

    public PrivitiaCheckedTextView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrivitiaCheckedTextView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called after the superclass constructor, so the context is ready and the font replaces any
     * typeface applied from XML.
     */
    private void init() {
        setTypeface(ResourcesCompat.getFont(getContext(),R.font.customfont));    }
}
