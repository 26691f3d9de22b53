/*
 * Shows the non-cancelable start dialog for a Callan speaking drill, filling a shared layout with
 * the dialog title, the chosen lesson number, the chosen pp number and the question count, all
 * read from the CallanTrainingDataManager singleton. The caller registers a
 * DialogInterface.OnClickListener through setOnClickListener. The start button reports which 0 and
 * the cancel button reports which 1, and each button then dismisses the dialog itself. The data
 * manager's lists and chosen indexes must be set before the dialog is shown.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnotra.alnotra.DataManager.CallanTrainingDataManager;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanLesson;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanPp;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.TextUtils;

public class CallanTrainingStartDialogFragment extends DialogFragment {

    /**
     * Dialog returned by onCreateDialog; the button handlers dismiss through it, which works
     * because it is assigned before any click can arrive.
     */
    Dialog mDialog;
    /**
     * Optional caller callback; when it is null the buttons only dismiss.
     */
    DialogInterface.OnClickListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        /* set view */
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_versant_practice_start, null);

        TextView ppNumberView = layout.findViewById(R.id.count_of_question);
        TextView questionCountView = layout.findViewById(R.id.versant_start_dialog_textView_question_count);
        TextView dialogTitleView = layout.findViewById(R.id.versant_start_dialog_textView_part_name);
        TextView lessonTitleView = layout.findViewById(R.id.versant_start_dialog_textView_training_name);

        TextView description = layout.findViewById(R.id.versant_start_dialog_textView_description);
        TextView cancelButton = layout.findViewById(R.id.versant_start_dialog_button_cancel);
        Button startButton = layout.findViewById(R.id.versant_start_dialog_button_start);

        cancelButton.setText(TextUtils.addUnderLine(getString(R.string.common_cancel)));
        startButton.setBackground(getResources().getDrawable(R.drawable.button_round_navy));

        CallanTrainingDataManager dataManager = CallanTrainingDataManager.getInstance();
        dialogTitleView.setText(dataManager.getDialogTitle(getActivity()));
        // Takes the entry at the data manager's chosen lesson index and casts it to CallanLesson,
        // so the title reads like "Lesson 12".
        lessonTitleView.setText("Lesson " + ((CallanLesson) dataManager.getLessonList().get(dataManager.getChoiceLessonNum())).getNumber());

        int questionCount = dataManager.getQuestionList().size();
        // Same lookup for the chosen pp entry, giving a label such as "pp3".
        ppNumberView.setText("pp" + ((CallanPp) dataManager.getPpList().get(dataManager.getChoicePpNum())).getNumber());
        questionCountView.setText(getString(R.string.speaking_training_modal_start_label_questions_number, questionCount));

        layout.findViewById(R.id.versant_start_dialog_button_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    // Which 0 marks start. These values are plain codes, not the DialogInterface
                    // BUTTON_ constants, so the listener must compare against 0 and 1.
                    mListener.onClick(getDialog(), 0);
                }
                mDialog.dismiss();
            }
        });

        layout.findViewById(R.id.versant_start_dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onClick(getDialog(), 1);
                }
                // dismiss
                mDialog.dismiss();
            }
        });

        builder.setView(layout);
        builder.setTitle(null);

        // Back presses and outside taps do not close the dialog, so only the two buttons end it.
        setCancelable(false);
        mDialog = builder.create();
        return mDialog;
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.mListener = listener;
    }
}
