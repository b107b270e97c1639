/*
 * A button that applies the bundled custom font in every constructor, so it looks the same whether
 * built in code or inflated from XML, with or without a style.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import com.privitia.lecturecapturelib.R;

public class PrivitiaButton extends AppCompatButton {

    public PrivitiaButton(Context context) {
        super(context);
        init();
    }

    public PrivitiaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrivitiaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called last in each constructor, after the superclass has set up the context that getFont
     * reads.
     */
    private void init() {
        setTypeface(ResourcesCompat.getFont(getContext(),R.font.customfont));
    }

}
