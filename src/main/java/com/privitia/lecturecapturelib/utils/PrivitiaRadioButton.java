/*
 * A radio button that sets the bundled custom font from each constructor, so it matches the other
 * custom-font widgets however it is created.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.res.ResourcesCompat;

import com.privitia.lecturecapturelib.R;

public class PrivitiaRadioButton extends AppCompatRadioButton {

    public PrivitiaRadioButton(Context context) {
        super(context);
        init();
    }

    public PrivitiaRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrivitiaRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after the superclass constructor, so the context getFont needs exists and XML typeface
     * attributes are overridden.
     */
    private void init() {
        setTypeface(ResourcesCompat.getFont(getContext(),R.font.customfont));    }

}
