/*
 * Shows a bottom-sheet menu with a favorite toggle, a report entry and a cancel entry for a
 * textbook. The caller sets the favorite label by putting an "isFavorite" boolean in the fragment
 * arguments. It registers the favorite and report actions through the two setters. Those listeners
 * are read only in onCreateView, so they must be set before the sheet's view is created; setting
 * one later does not reach views that already exist.
 */
package com.alnotra.alnotra.Dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alnotra.alnotra.R;

public class TextbookBottomDialogFragment extends BottomSheetDialogFragment {

    private View.OnClickListener mReportListener;
    private View.OnClickListener mFavoriteListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run before the dialog is built, which is why it sits in onCreate and not
        // in onCreateView.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container passed in is not used; the layout is inflated with no parent.
        View contentView = View.inflate(getContext(), R.layout.dialog_textbook_menu, null);

        TextView favoriteText = contentView.findViewById(R.id.dialog_textbook_favorite);
        View reportView = contentView.findViewById(R.id.dialog_textbook_report);
        View cancelView = contentView.findViewById(R.id.dialog_textbook_cancel);

        Bundle args = getArguments();

        // With no arguments, the favorite entry keeps the text from the layout. A missing
        // "isFavorite" key reads as false, so the add label is shown.
        if(args != null) {
            boolean isFavorite = args.getBoolean("isFavorite");

            if(isFavorite)
                favoriteText.setText(R.string.textbook_bottom_dialog_button_delete_favorites);
            else
                favoriteText.setText(R.string.textbook_bottom_dialog_button_add_favorites);
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Unlike cancel, these two entries do not dismiss the sheet themselves. A null listener
        // leaves the entry with no click action.
        favoriteText.setOnClickListener(mFavoriteListener);
        reportView.setOnClickListener(mReportListener);

        return contentView;
    }

    /**
     * Stored only; it takes effect at the next onCreateView.
     */
    public void setOnReportClickOnListener(View.OnClickListener listener) {
        mReportListener = listener;
    }

    public void setOnFavoriteClickOnListener(View.OnClickListener listener) {
        mFavoriteListener = listener;
    }
}
