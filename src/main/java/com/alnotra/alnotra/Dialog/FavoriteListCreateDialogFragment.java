package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.alnotra.alnotra.R;

/**
 * Dialog that asks for a new favorite list name and passes the typed name to Callback when OK is
 * pressed.
 */
public class FavoriteListCreateDialogFragment extends DialogFragment {

    private Dialog mDialog;
    private Callback mCallback;
    private Button mCancelButton;
    private Button mOkayButton;
    private TextInputEditText mListName;


    public void setCallback(Callback callback) {
        mCallback = callback;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_favorite_list_create, null);

        try {
            // The target fragment overrides setCallback. A null target sets mCallback to null, and
            // a target that does not implement Callback leaves the earlier value.
            mCallback = (Callback)getTargetFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mCancelButton = view.findViewById(R.id.favorites_create_list_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mDialog.dismiss();
            }
        });

        mOkayButton = view.findViewById(R.id.favorites_create_list_okay);
        mOkayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text goes out untrimmed. OK can only be pressed once the field holds a
                // non-whitespace character.
                if(mCallback != null)
                    mCallback.onOkayButton(mListName.getText().toString());
                mDialog.dismiss();
            }
        });
        // The field starts empty, so OK starts disabled and half transparent.
        mOkayButton.setAlpha(.5f);
        mOkayButton.setEnabled(false);

        mListName = view.findViewById(R.id.favorite_create_list_input_field);
        mListName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace-only input counts as empty, so "   " keeps OK disabled.
                if(charSequence.toString().trim().length() == 0) {
                    mOkayButton.setAlpha(.5f);
                    mOkayButton.setEnabled(false);
                } else {
                    mOkayButton.setAlpha(1.f);
                    mOkayButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        builder.setView(view);
        // Both click handlers dismiss through mDialog, which is set here before any click can
        // arrive.
        mDialog = builder.create();

        return mDialog;
    }

    public interface Callback {
        void onOkayButton(String name);
    }
}
