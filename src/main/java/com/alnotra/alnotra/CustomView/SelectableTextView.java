/*
 * Text view that passes only real selection ranges to the base class; a change where either end is
 * -1 instead collapses the selection of spannable text to its start.
 */
package com.alnotra.alnotra.CustomView;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SelectableTextView extends AppCompatTextView {

    public SelectableTextView(Context context) {
        super(context);
        init();
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Do nothing
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selStart != -1 && selEnd != -1) {
            super.onSelectionChanged(selStart, selEnd);
        }
        else{
            // disable selection
            CharSequence text = getText();
            if (text instanceof Spannable) {
                // Collapsing to 0,0 leaves an empty selection at the start and skips the base
                // handler; non-spannable text is left as it is.
                Selection.setSelection((Spannable)text, 0, 0);
            }
        }
    }

}
