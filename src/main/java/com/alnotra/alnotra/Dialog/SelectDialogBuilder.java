/*
 * Builds a list-selection AlertDialog through the createDialog factory. The title is set only when
 * one is given, and the dialog closes when touched outside its bounds. The constructor is private,
 * so every instance comes from that factory.
 */
package com.alnotra.alnotra.Dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class SelectDialogBuilder extends AlertDialog.Builder {

    private SelectDialogBuilder(Activity activity, String title, String[] items,
            DialogInterface.OnClickListener clickListener) {
        super(activity);
        if (title != null) {
            setTitle(title);
        }
        setItems(items, clickListener);
    }

    public static AlertDialog createDialog(Activity activity, String title, String[] items,
            DialogInterface.OnClickListener clickListener) {
        AlertDialog dialog = new SelectDialogBuilder(activity, title, items, clickListener).create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
