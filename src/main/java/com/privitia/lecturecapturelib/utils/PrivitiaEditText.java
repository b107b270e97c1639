/*
 * A text field that uses the custom font, drops typed or pasted input containing surrogate
 * characters, and declines rich content offered by the keyboard. init installs the filter and
 * font. onCreateInputConnection advertises image types and answers each image commit with a toast
 * instead of inserting it.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.privitia.lecturecapturelib.R;

public class PrivitiaEditText extends AppCompatEditText {

    /**
     * Shared static filter: returning "" rejects the whole inserted chunk, while null keeps it as
     * typed. Example: pasting "ab" followed by a character outside the Basic Multilingual Plane
     * inserts nothing, since that character is stored as a surrogate pair.
     */
    public static InputFilter EMOJI_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for(int index = start; index < end; index++) {

                int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    };

    public PrivitiaEditText(Context context) {
        super(context);
        init();
    }

    public PrivitiaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrivitiaEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // setFilters replaces the whole filter array, so the filters the superclass set from XML
        // (such as maxLength) are copied over first, because init runs after attributes are read.
        InputFilter[] current = getFilters();
        InputFilter[] filters = new InputFilter[current.length + 1];
        System.arraycopy(current, 0, filters, 0, current.length);
        filters[current.length] = EMOJI_FILTER;
        setFilters(filters);
        setTypeface(ResourcesCompat.getFont(getContext(),R.font.customfont));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {


        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        // Listing image types lets keyboards offer images; the wrapper below routes those offers
        // to the callback rather than into the text.
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/*", "image/png", "image/gif", "image/jpeg"});

        final InputConnectionCompat.OnCommitContentListener callback =
                new InputConnectionCompat.OnCommitContentListener() {
                    @Override
                    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                        // Returning true tells the keyboard the content was handled, so it does
                        // not insert it another way; the image itself is discarded.
                        Toast.makeText(getContext(), "Images are not supported", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                };
        return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
    }

}
