/*
 * Builds the non-cancelable dialog shown before a speaking training starts. It fills the part
 * title, training title and question count from the SpeakingTrainingDataManager singleton. For
 * users whose language id is "en", the count text changes to a plural and centered form. Start
 * reports 0 and cancel reports 1 to the optional listener, then both dismiss the dialog. Start is
 * disabled when the training has no questions.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingProgress;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.TextUtils;

public class VersantPracticeStartDialogFragment extends DialogFragment {

    DialogInterface.OnClickListener mListener;
    Dialog mDialog;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_versant_practice_start, null);
        TextView questionCountView = view.findViewById(R.id.versant_start_dialog_textView_question_count);
        TextView partNameView = view.findViewById(R.id.versant_start_dialog_textView_part_name);
        TextView trainingNameView = view.findViewById(R.id.versant_start_dialog_textView_training_name);
        Button startButton = view.findViewById(R.id.versant_start_dialog_button_start);

        TextView cancelButton = view.findViewById(R.id.versant_start_dialog_button_cancel);
        // The cancel label is built from the common cancel string and passed through
        // TextUtils.addUnderLine.
        cancelButton.setText(TextUtils.addUnderLine(getString(R.string.common_cancel)));

        SpeakingTrainingDataManager dataManager = SpeakingTrainingDataManager.getInstance();
        partNameView.setText(dataManager.getPartTitle(getActivity()));
        boolean fromGuide = false;
        if(getArguments() != null)
            fromGuide = getArguments().getBoolean("from_guide");
        // The chosen training number indexes the training list, so it must be in range. The entry
        // there must be a SpeakingTrainingProgress, or the cast throws.
        trainingNameView.setText(((SpeakingTrainingProgress) dataManager.getTrainingList().get(dataManager.getChoiceTrainingNum())).getTitle());
        int questionCnt = dataManager.getQuestions().size();

        // Expects a current user with a language id, since neither is checked for null; only the
        // exact code "en" counts as English.
        boolean isEnglish = UserDataManager.getInstance().getUser().getLanguageId().equals("en");
        if(isEnglish) {
            // In English the separate count label is hidden, and the count text is centered to
            // stand alone.
            TextView countLabel = view.findViewById(R.id.count_of_question);
            countLabel.setVisibility(View.GONE);
            questionCountView.setGravity(Gravity.CENTER);
            // English label needs the plural form for more than one question
            if(questionCnt > 1){
                // replace changes every occurrence of "question" in the formatted text. With 3
                // questions, each "question" becomes "questions"; with 0 or 1 the text is left as
                // formatted.
                questionCountView.setText(getString(R.string.speaking_training_modal_start_label_questions_number, questionCnt).replace("question","questions"));
            }else{
                questionCountView.setText(getString(R.string.speaking_training_modal_start_label_questions_number, questionCnt));
            }
        }else {
            questionCountView.setText(getString(R.string.speaking_training_modal_start_label_questions_number, questionCnt));
        }

        // With zero questions Start cannot be pressed, so the listener never receives 0 for an
        // empty training.
        startButton.setEnabled(questionCnt > 0);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Click handlers run on the UI thread, so runOnUiThread disables the button at
                // once, which guards against a second tap. The step is skipped when the fragment
                // has no activity, but the listener call and dismiss still run.
                if(getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(false);
                    }
                });
                if(mListener != null)
                    mListener.onClick(getDialog(),0);
                mDialog.dismiss();
            }
        });

        // This is the same view as cancelButton, looked up again by id.
        view.findViewById(R.id.versant_start_dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onClick(getDialog(),1);
                mDialog.dismiss();
            }
        });

        builder.setView(view);
        builder.setTitle(null);

        // Back and outside touches are ignored, so the dialog closes only through Start or cancel.
        setCancelable(false);
        mDialog = builder.create();
        return mDialog;
    }

    /**
     * Read at click time, so it can be set before or after the dialog is created.
     */
    public void setOnClickListener(DialogInterface.OnClickListener listener){
        mListener = listener;
    }
}
